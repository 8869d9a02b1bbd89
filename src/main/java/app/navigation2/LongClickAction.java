/*
 * Long-press handler whose mode picks a dialog. Mode 0 shows a confirmation prompt whose positive
 * button is handled by DialogClickHandler kind 3. Any other mode builds a voice diagnostic dialog
 * around guidanceController, with one test button per playback flag and a selectable text view. A
 * DispatchTask fills that text view on the guidance handler, and DismissCleanupListener is
 * attached for dismissal. Both modes return true.
 */
package app.navigation2;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.zalleno.mapsdk.internal.DispatchTask;
import cn.zalleno.mapsdk.internal.PcmToggleListener;
import cn.zalleno.mapsdk.internal.DismissCleanupListener;
import cn.zalleno.mapsdk.internal.VoiceGuidance;
import app.examples.menu.ClickActionHandler;
import app.examples.menu.DialogClickHandler;
import app.navigation.NavigationHelper;

public final class LongClickAction implements View.OnLongClickListener {
    public final int mode;
    public final NavigationFragment owner;

    public LongClickAction(NavigationFragment mapFragment, int i) {
        this.mode = i;
        this.owner = mapFragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        boolean z;
        NavigationFragment mapFragment = this.owner;
        switch (this.mode) {
            case 0:
                NavigationHelper[] navigationHelperArr = NavigationFragment.POI_CATEGORIES;
                // The negative button has no listener, so it only dismisses. Returning true
                // consumes the long press, so no ordinary click follows it.
                new AlertDialog.Builder(mapFragment.requireContext()).setTitle(mapFragment.localize("清理沿线地图缓存")).setMessage(mapFragment.localize("清理后仍保留导航路线；沿线地图需要重新下载。")).setPositiveButton(mapFragment.localize("清理"), new DialogClickHandler(3, mapFragment)).setNegativeButton(mapFragment.localize("取消"), null).show();
                return true;
            default:
                VoiceGuidance voiceGuidance = mapFragment.guidanceController;
                // Without a guidance controller no dialog appears, but the press is still
                // consumed.
                if (voiceGuidance != null) {
                    Context requireContext = mapFragment.requireContext();
                    // One button per flag, in order. true gets the first label and false the
                    // second. Each PcmToggleListener gets its flag and the shared DeferredUiTask.
                    boolean[] zArr = new boolean[]{true, false};
                    DeferredUiTask deferredUiTask = new DeferredUiTask(mapFragment, 0);
                    Handler handler = voiceGuidance.handler;
                    LinearLayout linearLayout = new LinearLayout(requireContext);
                    linearLayout.setOrientation(1);
                    // 20 dp in pixels, truncated. At density 2.75 this is 55 px on each side.
                    int i = (int) (requireContext.getResources().getDisplayMetrics().density * 20.0f);
                    linearLayout.setPadding(i, i, i, i);
                    TextView textView = new TextView(requireContext);
                    textView.setText("先按音量键调高媒体音量，再分别测试。能听到的播放方式会用于导航。若都无声，请复制诊断信息反馈。");
                    linearLayout.addView(textView);
                    TextView textView2 = new TextView(requireContext);
                    // Handed to DispatchTask below, which has the dialog, the guidance and this
                    // view.
                    textView2.setTextIsSelectable(true);
                    linearLayout.addView(textView2);
                    for (boolean z2 : zArr) {
                        Button button = new Button(requireContext);
                        if (z2) {
                            z = true;
                        } else {
                            z = false;
                        }
                        if (z) {
                            button.setText("测试兼容播放");
                        } else {
                            button.setText("测试标准播放");
                        }
                        button.setOnClickListener(new PcmToggleListener(voiceGuidance, z2, deferredUiTask));
                        linearLayout.addView(button);
                    }
                    ScrollView scrollView = new ScrollView(requireContext);
                    scrollView.addView(linearLayout);
                    // The neutral button is created with no listener because getButton returns
                    // null until show(). Its handler is attached after show().
                    AlertDialog dialog = new AlertDialog.Builder(requireContext).setTitle("导航声音诊断").setView(scrollView).setNegativeButton("关闭", null).setNeutralButton("复制诊断", null).create();
                    DispatchTask dispatchTask = new DispatchTask(dialog, voiceGuidance, textView2, handler);
                    // DismissCleanupListener kind 1 gets the handler and the task.
                    dialog.setOnDismissListener(new DismissCleanupListener(handler, 1, dispatchTask));
                    dialog.show();
                    dialog.getButton(-3).setOnClickListener(new ClickActionHandler(requireContext, 14, voiceGuidance));
                    // The task is posted only after show(), on the guidance controller's handler.
                    handler.post(dispatchTask);
                }
                z = true;
                return z;
        }
    }
}
