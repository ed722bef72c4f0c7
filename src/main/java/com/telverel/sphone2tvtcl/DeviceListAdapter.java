/*
 * Adapter that shows a list of device name strings, each row holding the name and an icon chosen
 * by which substring the name contains. The constructor decodes every icon bitmap once from
 * resources. getView reuses recycled rows through a ViewHolder stored as the row's tag, so the
 * text and icon views are looked up only when a row is first inflated. Count, item and id all come
 * straight from the list passed in, which the adapter keeps by reference.
 */
package com.telverel.sphone2tvtcl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private List<String> items;
	
	private Bitmap mIconMobiShow;
	private Bitmap mIconWePresent;
	private Bitmap mIconWivia;
	private Bitmap mIconWPS;
	private Bitmap mIconPCtoTV;
	private Bitmap mIconMacTiVia;
	private Bitmap mIconReceiver;
	private Bitmap mIconTCLDevice;
	
	public DeviceListAdapter(Context context, List<String> it)
	{
		mInflater = LayoutInflater.from(context);
		items = it;
		
		mIconMobiShow = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_mobishow);
		mIconWePresent = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_wepresent);
		mIconWivia = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_wivia);
		mIconWPS = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_wps);
		mIconPCtoTV = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_pctotv);
		mIconMacTiVia = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_mactivia);
		mIconReceiver = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_receiver);
		mIconTCLDevice = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_receiver);
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * The position doubles as the id, so an item's id changes whenever items before it are added
	 * or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		// A null convertView means no recycled row is available, so a file_row layout is inflated
		// and its views are cached in a new holder set as the tag. A recycled row brings its
		// holder back through getTag.
		if (convertView == null) 
		{
			convertView = mInflater.inflate(R.layout.file_row, null);

			holder = new ViewHolder();

			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);

			convertView.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The tests run in this order, are case-sensitive, and the first match wins. For example,
		// a name containing the substrings of both the first and the sixth test gets
		// mIconMobiShow. A name that matches none of the tests gets mIconReceiver.
		if( (items.get(position)).indexOf("MobiShow")>=0 )
		{
			holder.text.setText(items.get(position));
			holder.icon.setImageBitmap(mIconMobiShow);
		}
		else if( (items.get(position)).indexOf("wePresent")>=0 )
		{
			holder.text.setText(items.get(position));
			holder.icon.setImageBitmap(mIconWePresent);
		}
		else if( (items.get(position)).indexOf("wivia")>=0 )
		{
			holder.text.setText(items.get(position));
			holder.icon.setImageBitmap(mIconWivia);
		}
		else if( (items.get(position)).indexOf("McTiVia")>=0 )
		{
			holder.text.setText(items.get(position));
			holder.icon.setImageBitmap(mIconMacTiVia);
		}
		else if( (items.get(position)).indexOf("PCtoTV")>=0 )
		{
			holder.text.setText(items.get(position));
			holder.icon.setImageBitmap(mIconPCtoTV);
		}
		else if( (items.get(position)).indexOf("WPS")>=0 )
		{
			holder.text.setText(items.get(position));
			holder.icon.setImageBitmap(mIconWPS);
		}
		else if((items.get(position)).indexOf("TCL")>=0 ){
			holder.text.setText(items.get(position));
			holder.icon.setImageBitmap(mIconTCLDevice);
		}else
		{
			holder.text.setText(items.get(position));
			holder.icon.setImageBitmap(mIconReceiver);
		}

		return convertView;
	}

	/**
	 * Caches a row's text and icon views so a reused row is not searched again.
	 */
	private class ViewHolder
	{
		TextView text;
		ImageView icon;
	}
}
