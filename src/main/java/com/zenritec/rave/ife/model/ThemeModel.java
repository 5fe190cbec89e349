/*
 * Theme root: string mappings plus view models keyed by name.
 */
package com.zenritec.rave.ife.model;

import java.util.Map;

public class ThemeModel {
    public Map<String, String> mappings;
    public Map<String, ViewModel> views;
}
