/*
 * Language entry of a stream: index, language, title and file name.
 */
package com.zenritec.rave.ife.model;

public class StreamLanguage {

    public int index;
    public String language;
    public String title;
    public String fileName;
}
