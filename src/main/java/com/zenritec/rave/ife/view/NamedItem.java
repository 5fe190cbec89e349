package com.zenritec.rave.ife.view;

/**
 * Interface for entities that have a name.
 */
public interface NamedItem {
    /**
     * Implementations decide whether the name may be null or empty.
     */
    String getName();
}
