/*
 * Handles a tap in a list of case items. It dismisses the list dialog and opens a detail dialog
 * for the tapped item, with its steps, expected result and code snippet in selectable, scrollable
 * text. The run and docs buttons pass the item to MenuActionListener with kinds 0 and 1, and the
 * back button goes to ChoiceClickListener.
 */
package app.examples.menu;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.zalleno.examples.general.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class StepDetailItemListener implements AdapterView.OnItemClickListener {
public final List<JSONObject> items;
public final AlertDialog dialog;
public final MainActivity activity;

public StepDetailItemListener(ArrayList<JSONObject> items, AlertDialog dialog, MainActivity activity) { this.items = items; this.dialog = dialog; this.activity = activity; 
} 

@Override 
public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
 // The position indexes items directly, so items must be in the same order as the list's rows.
 JSONObject item = items.get(position); 
 		dialog.dismiss(); 
        ScrollView sv = new ScrollView(activity); 
        TextView tv = new TextView(activity); 
        tv.setPadding(24, 16, 24, 16); 
        tv.setTextIsSelectable(true); 
        // optString returns an empty string for a missing key, so an incomplete item shows empty
        // sections instead of throwing.
        tv.setText("操作\n" + item.optString("steps") + "\n\n预期结果\n" + item.optString("expected") + "\n\n公开 SDK 调用片段\n" + item.optString("code") + "\n\n片段中的参数由示例页面准备，完整调用及清理见交付源码。\n绘制只保留在示例，不提交管理后台。"); 
        sv.addView(tv); 
        new AlertDialog.Builder(activity).setTitle(item.optString("title")).setView(sv) 
        .setPositiveButton("运行案例", new MenuActionListener(activity, item, 0)) 
        .setNeutralButton("对应文档", new MenuActionListener(activity, item, 1)) 
        .setNegativeButton("返回目录", new ChoiceClickListener(activity, 0)).show(); 
}
}
