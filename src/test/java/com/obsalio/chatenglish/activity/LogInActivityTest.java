package com.obsalio.chatenglish.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.obsalio.chatenglish.R;
import com.obsalio.chatenglish.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LogInActivityTest {
    @Before
    public void setUp() {
        TestSupport.resetServer();
    }

    @Test
    public void firstStartShowsTheLoginButtonsAfterLoading() {
        ActivityController<LogInActivity> controller = Robolectric.buildActivity(LogInActivity.class,
                new Intent(TestSupport.app(), LogInActivity.class)).setup();
        LogInActivity activity = controller.get();
        TestSupport.idleUntil(() -> activity.findViewById(R.id.layout_login_action).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_loading).getVisibility());
    }

    @Test
    public void signedInUserGoesStraightToChat() {
        TestSupport.signIn("google-user-1");
        LogInActivity activity = Robolectric.buildActivity(LogInActivity.class,
                new Intent().putExtra("is_restart_app", 100)).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
    }
}
