package com.zenritec.rave.ife;

import static org.junit.Assert.assertEquals;

import com.minoza.axdroid.library.util.TimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {

    @Test
    public void hoursShowOnlyWhenThereAreAny() {
        assertEquals("01:02:03", TimeFormatter.formatWithHours(3_723_000));
        assertEquals("02:05", TimeFormatter.formatWithHours(125_000));
    }
}
