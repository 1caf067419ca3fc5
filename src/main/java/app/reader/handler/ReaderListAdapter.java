/*
 * The list of the reader picker (ScanTask code 7): one row per ReaderItem of the scanner's
 * readerItems, the row's icon being the ReaderItem code (the mipmap of the reader's connection) and
 * its label the message (the reader's model key). Rows are kept in an ItemViewHolder.
 */
package app.reader.handler;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.bluetooth.scan.ItemViewHolder;
import app.bluetooth.scan.ScanTask;
import app.card.ReaderItem;

import renmeren.R;

import java.util.ArrayList;

public final class ReaderListAdapter extends ArrayAdapter<ReaderItem> {
    public final ScanTask task;

    public ReaderListAdapter(ScanTask task, Activity activity, ArrayList<ReaderItem> items) {
        super(activity, R.layout.reader_list_item, items);
        this.task = task;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        if (convertView == null) {
            convertView = task.owner.activity.getLayoutInflater().inflate(R.layout.reader_list_item, parent, false);
            holder = new ItemViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.label = (TextView) convertView.findViewById(R.id.label);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }
        ReaderItem item = getItem(position);
        holder.icon.setImageResource(item.code);
        holder.label.setText(item.message);
        return convertView;
    }
}
