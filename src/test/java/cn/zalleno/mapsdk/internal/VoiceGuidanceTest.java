package cn.zalleno.mapsdk.internal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import app.navigation2.NavigationFragment;
import cn.zalleno.examples.general.OfflineMapActivity;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;

import java.util.ArrayList;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import testsupport.Services;

/** Voice guidance of the SDK map screen: the diagnostics dialog, speech without recorded clips, cue plans. */
@RunWith(RobolectricTestRunner.class)
public class VoiceGuidanceTest {
    @Test
    public void diagnosticsStandardPlaybackSpeaksThroughTtsWithoutClips() throws Exception {
        Services.start();
        // The device has a Chinese voice; the app ships no recorded clips.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("zh-CN"));
        CollectionPageTest.bindService(MapNavigationService.class);
        ActivityController<OfflineMapActivity> controller = Robolectric.buildActivity(OfflineMapActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OfflineMapActivity.class)).setup();
        OfflineMapActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        NavigationFragment fragment = (NavigationFragment) ((androidx.fragment.app.I_2) activity.s.b).e.C("offline-map-example");
        Services.await(() -> fragment.isMapReady(), 5000);

        assertTrue(fragment.voiceButton.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("导航声音诊断", shadowOf(dialog).getTitle().toString());
        CollectionPageTest.click(dialog.getWindow().getDecorView(), "测试标准播放");
        VoiceGuidance voice = fragment.guidanceController;
        // The clips cannot be read, so the text goes to the TTS engine, spoken once it is ready.
        Services.await(() -> voice.tts != null, 3000);
        shadowOf(voice.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("语音播报已开启", shadowOf(voice.tts).getLastSynthesizeToFileText());
        assertTrue(voice.speaking);
        // The dialog's diagnostics, refreshed every 300 ms, show the chosen playback path.
        Services.await(() -> text(dialog.getWindow().getDecorView()).contains("播放方式：标准"), 3000);
        controller.pause().stop().destroy();
    }

    static String text(android.view.View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof android.widget.TextView tv) out.append(tv.getText()).append('\n');
        if (v instanceof android.view.ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) out.append(text(g.getChildAt(i)));
        return out.toString();
    }

    @Test
    public void cuePlanGivesTheDistanceAheadThenTheTurn() {
        ArrayList<ZallenoLatLng> points = new ArrayList<>();
        points.add(new ZallenoLatLng(21.670, 100.020));
        points.add(new ZallenoLatLng(21.673, 100.020));
        points.add(new ZallenoLatLng(21.673, 100.018));
        points.add(new ZallenoLatLng(21.6734, 100.018));
        ArrayList<ZallenoRouteStep> steps = new ArrayList<>();
        steps.add(new ZallenoRouteStep("沿当前道路向北出发", 330, 0));
        steps.add(new ZallenoRouteStep("左转", 200, 1));
        steps.add(new ZallenoRouteStep("右转", 45, 2));
        steps.add(new ZallenoRouteStep("到达目的地", 0, 3));
        CueBuilder plan = new CueBuilder(new ZallenoRoute(points, steps, 580, 70));
        LocationFix fix = new LocationFix(8, 0.5, 5, true, true);
        // Far from the turn: the road ahead, then the turn; within 200 m: the turn's own distance.
        assertEquals("沿当前道路继续行驶300米，随后左转", plan.buildGuidance(0, fix, false));
        assertEquals("沿当前道路直行，前方50米，左转", plan.buildGuidance(250, fix, false));
        // Past the left turn the next one is planned.
        assertTrue(plan.buildGuidance(360, fix, false).endsWith("右转"));
    }
}
