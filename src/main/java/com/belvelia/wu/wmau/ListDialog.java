/*
 * Shows a dialog listing rows of two text columns. showTowColListDialog wraps the given TowColList
 * items in a TowColListAdapter and sets it on the ListView of an inflated layout. It then shows
 * the dialog with a title and an OK button. The adapter fills each row's left and right TextViews
 * from the item at that position.
 */
package com.belvelia.wu.wmau;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ListDialog {
    /**
     * Static, so it holds the ListView of the latest dialog shown and is replaced on each call.
     */
    private static ListView towColListView;

    static class TowColList {
    	/**
    	 * Applied only to the right column's TextView; the two-argument constructor keeps plain
    	 * text.
    	 */
    	private int inputType = InputType.TYPE_CLASS_TEXT;
    	private String textLeft, textRight;

    	public TowColList(String left, String right) {
			this.textLeft = left;
			this.textRight = right;
    	}

    	public TowColList(String left, String right, int inputType) {
			this.textLeft = left;
			this.textRight = right;
			this.inputType = inputType;
    	}

    	/**
    	 * Columns are numbered from 1: 1 is the left text and 2 the right. Any other number gives
    	 * null here and is ignored by setText.
    	 */
    	public String getText(int column) {
    		if (column == 1) {
    			return textLeft;
    		} else if (column == 2) {
	    		return textRight;
    		}

    		return null;
    	}

    	public void setText(String text, int column) {
    		if (column == 1) {
    			this.textLeft = text;
    		} else if (column == 2) {
    			this.textRight = text;
    		}
    	}

    	public int getInputType() {
    		return inputType;
    	}

    }

    /**
     * 2列リスト表示のAdapter.
     */
    static class TowColListAdapter extends ArrayAdapter<TowColList> {

        private int textViewResourceId = 0;
        private List<TowColList> items = null;
        private LayoutInflater inflater;

        public TowColListAdapter(Context context, int textViewResourceId, ArrayList<TowColList> objects) {
            super(context, textViewResourceId, objects);

            this.textViewResourceId = textViewResourceId;
            this.items = objects;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A recycled row already has the inflated layout, so only a null convertView is
            // inflated; both texts are overwritten below either way.
            if (view == null) {
                view = inflater.inflate(this.textViewResourceId, null);
            }

            TowColList item = items.get(position);
            TextView textLeft = (TextView)view.findViewById(R.id.TextView_left);
            textLeft.setText(item.getText(1));

            TextView textRight = (TextView)view.findViewById(R.id.TextView_right);
            textRight.setText(item.getText(2));
            textRight.setInputType(item.getInputType());
            // This is called after setInputType, which can itself switch on single-line mode, so
            // long right-column values can wrap.
            textRight.setSingleLine(false);

            return view;
        }
    }

	public static AlertDialog showTowColListDialog(Activity activity,
    String titleStr, ArrayList<TowColList> items) {
		AlertDialog listDialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		TowColListAdapter adapter = new TowColListAdapter(activity, R.layout.twocol_list_row, items);

    	View towColListViewLayout = View.inflate(activity, R.layout.generic_alert_listview, null);

        towColListView = (ListView)towColListViewLayout.findViewById(R.id.listView1);
        towColListView.setAdapter(adapter);

        builder.setTitle(titleStr);
        builder.setView(towColListViewLayout);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        listDialog = builder.create();
        listDialog.setCancelable(true);
        // Back dismisses the dialog but a touch outside does not. OK also dismisses it, as
        // AlertDialog buttons do, even though its listener does nothing.
        listDialog.setCanceledOnTouchOutside(false);
        listDialog.show();

        return listDialog;
	}
}
