/*
 * A relative layout that keeps its own checked flag and shows it by switching the background: the
 * item drawable when checked, transparent when not. This lets list views drive it through
 * Checkable.
 */
package com.cyrobex.ifora.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.cyrobex.ifora.R;

/**
 * 帶有checked狀態的元件
 */
public class CheckableLayout extends RelativeLayout implements Checkable
{
	/**
	 * 選取狀態
	 */
    public boolean checked;
    

	/**
	 * 建構子
	 * @param context 應用層級的Context
	 * @param attrs 屬性集合
	 */
    public CheckableLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean isChecked()
    {
        return this.checked;
    }

    @Override
    public void setChecked(boolean checked)
    {
        this.checked = checked;
        // The background is set again on every call, even when the state is unchanged.
        setBackgroundResource(checked ? R.drawable.item_background : android.R.color.transparent);
    }

    @Override
    public void toggle()
    {
        setChecked(!checked);

    }

}
