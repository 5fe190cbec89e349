/*
 * Tests a file extension, ignoring case, against five fixed types.
 */
package com.zenritec.rave.ife.constants;

/**
 * Helper class
 */
public class FileTypeChecker
{
	/**
	 * A null extension returns false instead of throwing, and the dot must be stripped first:
	 * ".mkv" does not match.
	 */
	public static boolean isMkv(String extension)
    {
        return "mkv".equalsIgnoreCase(extension);
    }
	
	public static boolean isMp4(String extension)
    {
        return "mp4".equalsIgnoreCase(extension);
    }

    public static boolean isPdf(String extension)
    {
        return "pdf".equalsIgnoreCase(extension);
    }
    
    public static boolean isHtml(String extension)
    {
        return "html".equalsIgnoreCase(extension);
    }
    
    public static boolean isRave(String extension)
    {
        return "rave".equalsIgnoreCase(extension);
    }
}
