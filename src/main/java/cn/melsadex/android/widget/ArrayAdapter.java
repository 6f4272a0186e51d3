/*
 * Subclasses the platform ArrayAdapter, passing context, layout resource and list straight to its
 * constructor and adding nothing more.
 */
package cn.melsadex.android.widget;

import android.content.Context;

import java.util.List;

/**
 * 列表数据适配器，即{@link android.widget.ArrayAdapter}
 */
public class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {

    public ArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }
}
