/*
 * Extends FragmentHelper so every showFragment overload funnels into the tag-based form, using the
 * class simple name as tag and defaulting hide to true. That form looks the fragment up in fMaps,
 * then either refreshes the current fragment when it is the same one, or builds one transaction
 * that detaches the current fragment and attaches, reuses or adds the target. When hide is true it
 * also starts auto-hide with the target's delay and records the tag as current.
 */
package com.melsadex.join.homed.stb.user.utils;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.fragment.FragmentHelper;

public class BaseFragmentHelper extends FragmentHelper
{
	public String TAG = this.getClass().getSimpleName();

	/**
	 * @param activity
	 *            activity
	 * @param containerId
	 *            容器的id
	 */
	public BaseFragmentHelper(Activity activity, int containerId)
	{
		super(activity, containerId);
	}

	@Override
	public void showFragment(Class<?> cls)
	{
		showFragment(cls, true);
	}

	@Override
	public void showFragment(Class<?> cls, boolean hide)
	{
		showFragment(cls, null, hide);
	}

	@Override
	public void showFragment(Class<?> cls, Object data, boolean hide)
	{
		showFragment(cls.getSimpleName(), data, hide);
	}

	@Override
	public void showFragment(String tag)
	{
		showFragment(tag, null, true);
	}

	@Override
	public void showFragment(String tag, boolean hide)
	{
		showFragment(tag, null, hide);
	}
	 
	@Override
	public void showFragment(String tag, Object data, boolean hide)
	{
		BaseFragment<?> fr = fMaps.get(tag);
		// Tags missing from fMaps and a destroyed FragmentManager make the call return without any
		// change.
		if (fr == null || fm.isDestroyed())
			return;
		BaseFragment<?> last = getCurrentFragment();
		// Same fragment, matched by UID: only its data and display are refreshed, reattaching it
		// if it is not visible.
		if (last != null && last.getUID().equals(fr.getUID()))
		{
            Log.d(TAG, "showFragment: step7");
			last.setData(data);
			if (!last.isVisible())
			{
                Log.d(TAG, "showFragment: step8");
				fm.beginTransaction().attach(last).commitAllowingStateLoss();
			}
			else
			{
                Log.d(TAG, "showFragment: step9");
				last.updateDisplay();
				View view = last.getView();
				if (hide)
					view.bringToFront();
			}
		}
		else
		{
			FragmentTransaction transaction = fm.beginTransaction();
			// The previous fragment is detached only when hide is true; otherwise both stay
			// attached in the container.
			if (last != null && hide)
			{
                Log.d(TAG, "showFragment: step0");
                transaction.detach(last);
            }
			// A fragment the manager already holds under this tag is reused; only an unknown tag
			// adds the fMaps instance to containerId.
			BaseFragment<?> tmp = (BaseFragment<?>) fm.findFragmentByTag(tag);
            Log.d(TAG, "showFragment: step1");
			if (tmp != null)
			{
				tmp.setData(data);
                Log.d(TAG, "showFragment: step2");
                if (tmp.isVisible())
				{
					tmp.updateDisplay();
					View view = tmp.getView();
                    Log.d(TAG, "showFragment: step3");
                    if (hide)
						view.bringToFront();
				}
				else
				{
					transaction.attach(tmp);
                    Log.d(TAG, "showFragment: step4");
                }
			}
			else
			{
                Log.d(TAG, "showFragment: step5");
                fr.setData(data);
				transaction.add(containerId, fr, tag);
			}
			transaction.commitAllowingStateLoss();
			Log.d(TAG, "showFragment: step6");
		}
		// Only a show with hide set to true updates currentFragmentTag and auto-hide; otherwise
		// currentFragmentTag is left unchanged.
		if (hide)
		{
			autoHide(fr.getAutoHideDelay());
			currentFragmentTag = tag;
		}
		// Runs the committed transactions now, so the fragment state is settled when showFragment
		// returns.
		fm.executePendingTransactions();
	}
}
