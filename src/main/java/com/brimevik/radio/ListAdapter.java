/*
 * Feeds a ListView from a fixed array of strings, one row per entry, and marks the row at a stored
 * index as selected. getView inflates pty_item only when no view is recycled and keeps its
 * TextView in a ViewHolder tag, so reused rows skip findViewById. Text and selected state are set
 * on every call, because a recycled view still carries the previous row's values.
 */
package com.brimevik.radio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ListAdapter extends BaseAdapter 
{
	private LayoutInflater mInflater;
	/**
	 * -1 means no row is selected; setSelect stores any value without checking.
	 */
	private int mSelectIdx;
	private String[] mPtyList;

	public ListAdapter(Context context, String[] ptyData) 
	{
		mInflater = LayoutInflater.from(context); // 获取LayoutInflater对象
		mSelectIdx = -1;
		mPtyList = ptyData;
	}

	
	public void setSelect(int pos) // 传入position
	{
		mSelectIdx = pos;
	}

	/**
	 * An index at or past the end of the list reads back as -1; negative values pass through
	 * unchanged.
	 */
	public int getSelect()
	{
		return (mSelectIdx<mPtyList.length)?mSelectIdx  : -1;
	}
	
	@Override
	public int getCount() // 返回数据总数
	{
		return mPtyList.length;
	}

	@Override
	public Object getItem(int position) // 返回position位置对应的数据
	{
		return mPtyList[position];
	}

	@Override
	public long getItemId(int position) // id没什么用可以直接return position
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) // 创建一个View，显示position位置的数据
	{
		ViewHolder holder;
		if (convertView == null) // 说明convertView为赋值，即ListView第一屏第一次显示的情况
		{
			holder = new ViewHolder(); // 用上面定义的ViewHolder加载每一个ListView的布局
			convertView = mInflater.inflate(R.layout.pty_item, null); 
			holder.ptyTextView = (TextView) convertView.findViewById(R.id.pty_list_item);
			
			convertView.setTag(holder); // 通过setTag将convertView与holder绑定在一起
		} 
		else 
		{
			holder = (ViewHolder) convertView.getTag(); // 从缓冲区取出holder
		}
		
		// Positions outside the array show an empty string instead of throwing.
		String csStr = "";
				
		if (position< mPtyList.length)
		{
			csStr = mPtyList[position];
		}

		holder.ptyTextView.setText(csStr); 

		// One of the two branches runs on every call, clearing any selected state left on a reused
		// view.
		if (mSelectIdx == position   &&  holder.ptyTextView != null)
		{ 
			holder.ptyTextView.setSelected(true);
		} 
		else if (holder.ptyTextView != null)
		{
			holder.ptyTextView.setSelected(false);
		} 

		return convertView;
	}


	public final class ViewHolder 
	{ // 定义一个ViewHolder类型,用于显示在每一个Item中
		public TextView ptyTextView;		
	}

}
