/*
 * Shows a titled list of strings in a dialog; when a row is tapped it posts a Message to the given
 * Handler and closes. The message carries the constructor's message code as what, its type as arg1
 * and the chosen string as obj, so one handler can tell several dialogs apart.
 */
package app.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.Melberel.EnMesh.R;
import com.lorsara.log.FileLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SingleChoiceDialog extends Dialog {

    /**
     * Read from AppConfig.isDebug once, when the class loads.
     */
    private static final boolean debug = AppConfig.isDebug;
    private Handler handler;
    private Context context;
    private String[] items;
    private ListView listView;
    private int arg, what;
    private String title;

    public SingleChoiceDialog(Context context, int type, String title, String[] items, Handler handler, int message) {
        super(context);
        this.context = context;
        this.items = items;
        this.handler = handler;
        this.title = title;
        this.arg = type;
        this.what = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_single_choice);
        this.listView = (ListView) findViewById(R.id.dlg_list);
        TextView tvTitle = (TextView)findViewById(R.id.dlg_title);
        // With no title, the layout's own text stays.
        if (this.title != null)
            tvTitle.setText(this.title);

        // Each row map stores its string under list_item, which the adapter binds to the list_item
        // view.
        SimpleAdapter adapter = new SimpleAdapter(context, buildItems(), R.layout.listitem_single_choice,
                new String[] {"list_item"}, new int[]{R.id.list_item});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(handler != null){
                    if(debug)
                        FileLogger.debug("SingleChoiceDialog", "single choice dialog [" + position + "] clicked");
                    Message msg = new Message();
                    msg.what = what;
                    msg.arg1 = arg;
                    try {
                        // If the position has no matching entry, the exception is logged and obj
                        // stays null, but the message is still sent.
                        msg.obj = items[position];
                    } catch (Exception e) {
                        FileLogger.logException("SingleChoiceDialog", e);
                        msg.obj = null;
                    }
                    handler.sendMessage(msg);
                }
                // Dismisses on every tap, whether or not a handler was given.
                dismiss();
            }
        });
    }

    private List<HashMap<String, Object>> buildItems(){
        List<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();

        int idx = 0;
        // A null items array yields an empty list rather than an error.
        while((items != null) && (idx < items.length)) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("list_item", items[idx]);
            listItems.add(item);
            idx++;
        }
        return listItems;
    }
}
