package com.zenritec.rave.ife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.activity.LaunchActivity;
import com.zenritec.rave.ife.activity.LoadingActivity;
import com.zenritec.rave.ife.activity.TermsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void firstRunShowsTermsAndAgreeingIsRemembered() {
        Activity terms = StandIn.next(Robolectric.buildActivity(LaunchActivity.class).setup().get()).get();
        assertTrue(terms instanceof TermsActivity);

        terms.findViewById(R.id.ra_terms_agree_button).performClick();
        assertEquals(LoadingActivity.class.getName(), StandIn.nextIntent(terms).getComponent().getClassName());

        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(LoadingActivity.class.getName(), StandIn.nextIntent(launch).getComponent().getClassName());
    }
}
