/*
 * Drives OtherAuthHandlerActivity under Robolectric with a Simplified Chinese locale. It checks
 * the progress dialog, the rcode toasts, the input validators, the header, result delivery and
 * name-based resource lookup through CustomResourceMgmt. Each test starts from a freshly set-up
 * activity whose launching intent carries an ActivityResponse. Every onResult, onError or onCancel
 * call on that response is appended as a short string to responses, so a test can assert the exact
 * order of callbacks. Static state changed inside a test, such as the L10NString language or
 * AdvertConstant.ISFROMASSET, is put back in a finally block so later tests see the defaults.
 */
package com.zalrelor.uac.android.api.comm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.widget.TextView;

import com.zalrelor.uac.android.common.callback.ActivityResponse;
import com.zalrelor.uac.android.common.callback.IActivityResponse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class OtherAuthHandlerActivityTest {
    /**
     * Callback log with one entry per call on the response, such as "result 1103 lin", "error 5"
     * or "cancel"; "result null" means onResult got a null bundle.
     */
    private final List<String> responses = new ArrayList<String>();
    private ActivityController<OtherAuthHandlerActivity> controller;
    private OtherAuthHandlerActivity screen;

    @Before
    public void openScreen() {
        // Clears the cached singletons of the resource manager and its asset helper, so each test
        // builds them against its own application context rather than one left by an earlier test.
        ReflectionHelpers.setStaticField(CustomResourceMgmt.class, "myResouceMgmt", null);
        ReflectionHelpers.setStaticField(CustomResourceMgmt.AssetsUtil.class, "mAssetsUtil", null);
        Intent intent = new Intent().putExtra("activityResponse", new ActivityResponse(new IActivityResponse.Stub() {
            @Override
            public void onResult(Bundle bundle) {
                responses.add("result " + (bundle == null ? null : bundle.getInt("rcode") + " " + bundle.getString("name")));
            }

            @Override
            public void onError(int error, String errorMsg) {
                responses.add("error " + error);
            }

            @Override
            public void onCancel() {
                responses.add("cancel");
            }
        }));
        // setup() takes the activity through create, start and resume, so its views exist before a
        // test touches them.
        controller = Robolectric.buildActivity(OtherAuthHandlerActivity.class, intent).setup();
        screen = controller.get();
        // Puts a new THandler bound to this activity in place before any test uses it.
        screen.setHandler(new OtherAuthHandlerActivity.THandler(screen));
    }

    @Test
    public void progressMessagesAndRcodeToasts() {
        screen.showProgress(true);
        // Idling the main looper lets any work the call queued run before the dialog is checked.
        shadowOf(getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("请稍后......", shadowOf(progress).getMessage());
        screen.showProgress(false);
        shadowOf(getMainLooper()).idle();
        assertFalse(progress.isShowing());
        // The overload taking a string id shows that text instead of the default message, and it
        // reuses the same dialog object.
        screen.showProgress(true, com.elrilin.hzj.R.string.video_skip);
        shadowOf(getMainLooper()).idle();
        assertEquals("跳过", shadowOf(progress).getMessage());

        screen.showToastLonger(1103);
        assertEquals("用户密码不匹配", ShadowToast.getTextOfLatestToast());
        // An rcode of 0 and one with no mapping both fall back to the same unknown-error text.
        screen.showToastLonger(0);
        assertEquals("出现未知类型错误", ShadowToast.getTextOfLatestToast());
        screen.showToastLonger(9999);
        assertEquals("出现未知类型错误", ShadowToast.getTextOfLatestToast());

        // under a locale with no table of its own, a formatted text is null as a plain one is
        Object language = ReflectionHelpers.getStaticField(L10NString.class, "language");
        // en_US has no table of its own, so the lookup returns null even when a format argument is
        // given.
        ReflectionHelpers.setStaticField(L10NString.class, "language", "en_US");
        try {
            assertNull(L10NString.getInstance().getString("update_notification_progress_text", "50%"));
        } finally {
            // Restored in finally because the field is static and would otherwise leak into later
            // tests.
            ReflectionHelpers.setStaticField(L10NString.class, "language", language);
        }
    }

    @Test
    public void inputChecks() {
        // Only the CT prefix marks a temporary account; the same digits after CC do not.
        assertTrue(screen.isTemporaryAccount("CT1000"));
        assertFalse(screen.isTemporaryAccount("CC1000"));
        assertTrue(screen.isUsernameValid("CC1000"));
        // An account of letters and digits, an 11-digit phone number and an e-mail address all
        // pass; a 7-digit number and null fail.
        assertTrue(screen.isUsernameValid("13800000000"));
        assertTrue(screen.isUsernameValid("lin@example.com"));
        assertFalse(screen.isUsernameValid("1380000"));
        assertFalse(screen.isUsernameValid(null));
        // "secret" (6 characters) passes and "short" (5) fails, which places the password length
        // bound between them.
        assertTrue(screen.isPwdValid("secret"));
        assertFalse(screen.isPwdValid("short"));
        // Auth codes must be all digits and non-empty; a leading zero is still valid.
        assertTrue(screen.isAuthCodeValid("0123"));
        assertFalse(screen.isAuthCodeValid("12a"));
        assertFalse(screen.isAuthCodeValid(""));
    }

    @Test
    public void headerTitleAndItsBackButtonCancel() {
        // Inflates only the header layout, so initTitle and the back button can be tested without
        // the full screen.
        screen.setContentView(R.layout.umgr_header);
        screen.initTitle("账户授权");
        assertEquals("账户授权", ((TextView) screen.findViewById(R.id.umgr_tv_header_title)).getText().toString());
        assertNotNull(screen.findViewById(R.id.umgr_layout_header).getBackground());
        // The back button ends the activity with RESULT_CANCELED and reports exactly one onCancel
        // to the response.
        assertTrue(screen.findViewById(R.id.umgr_iv_header_back).performClick());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("[cancel]", responses.toString());
    }

    @Test
    public void finishViewAnswersTheResponse() {
        // The rcode passed in is written into the result intent as "rcode". The bundle given to
        // onResult carries it beside the intent's own extras, hence "result 1103 lin".
        screen.finishView(Activity.RESULT_OK, 1103, new Intent().putExtra("name", "lin"));
        assertEquals(1103, shadowOf(screen).getResultIntent().getIntExtra("rcode", 0));
        // Each later finishView call on the same activity still reaches the response: a cancel
        // result gives onCancel, and RESULT_OK without an intent gives onResult with a null
        // bundle.
        screen.finishView(Activity.RESULT_CANCELED, null);
        screen.finishView(Activity.RESULT_OK);
        assertEquals("[result 1103 lin, cancel, result null]", responses.toString());
    }

    @Test
    public void resourcesByNameFromAssetsOrFromTheApp() {
        CustomResourceMgmt resources = CustomResourceMgmt.getInstance(screen.getApplicationContext());
        // With assets as the source, looking up umgr_title gives back the text umgr_title.
        assertEquals("umgr_title", resources.getString("umgr_title"));
        assertNotNull(resources.getDrawable("uac_title_back_new", false));
        // getStatusDrawable builds a drawable with two states from the two named images.
        StateListDrawable states = (StateListDrawable) resources.getStatusDrawable("uac_title_back_new", "uac_title_divideline_new", false);
        assertEquals(2, states.getStateCount());
        // The first colour is used for the pressed state and the second for every other state;
        // "#FF0000" becomes the opaque 0xFFFF0000.
        ColorStateList colors = resources.createSelector("#FF0000", "#00FF00");
        assertEquals(0xFFFF0000, colors.getColorForState(new int[] { android.R.attr.state_pressed }, 0));
        assertEquals(0xFF00FF00, colors.getColorForState(new int[] {}, 0));

        // With ISFROMASSET off, lookups go to the app's own resources. video_skip then resolves to
        // the same text the progress test showed, and videomp4 inflates with its skipbutton.
        AdvertConstant.ISFROMASSET = false;
        try {
            assertEquals("跳过", resources.getString("video_skip"));
            assertNotNull(resources.getDrawable("icon", false));
            assertNotNull(resources.getLayout("videomp4").findViewById(com.elrilin.hzj.R.id.skipbutton));
        } finally {
            AdvertConstant.ISFROMASSET = true;
        }
    }
}
