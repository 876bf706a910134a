package com.gardenex.community;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getApplication());
        assertNotNull(activity.getResources().getString(R.string.app_name));
        assertNotNull(activity.getDrawable(R.drawable.ic_user_round));
        System.out.println("APP=" + activity.getApplication().getClass() + " name=" + activity.getString(R.string.app_name) + " dev=" + CommunityApplication.checkInDevice());
    }
}
