/*
 * Shows the recharge amounts from PayDataManager in a focusable grid. When one is picked, it
 * builds a recharge order for that amount and the user's source, opens the payment-method dialog
 * for it and closes itself.
 */
package com.melsadex.join.homed.pay;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.pay.data.RechargeDenomination;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.user.R;

import java.util.List;

public class BalanceRechargeDialog extends Dialog
{
    private User user;

    public BalanceRechargeDialog(Context context, User user)
    {
        super(context, R.style.dialog);
        this.user = user;
        initDialogLayout();
    }

    private void initDialogLayout()
    {
        List<RechargeDenomination> rechargeDenominations = PayDataManager.getRechargeDenominations();
        // Inflated with no parent and set as the whole content view, so layout params on the
        // layout's root are not applied.
        View view =  LayoutInflater.from(getContext()).inflate(R.layout.pay_dialog_recharge_price_layout, null);
        WeightGridLayout weightGridLayout = (WeightGridLayout) view.findViewById(R.id.recharge_price_gv);
        RechargeWeightGridAdapter adapter = new RechargeWeightGridAdapter(getContext(),  rechargeDenominations);
        weightGridLayout.setAdapter(adapter);
        weightGridLayout.setClipToPadding(false);
        weightGridLayout.setSelector(ThemeManager.mainTheme.getFocusDrawable("main"));
        weightGridLayout.setDrawSelectorOnTop(false);
        weightGridLayout.getViewGroupSelector().setFocusZoom(0.1f);

        setContentView(view);

        adapter.setOnItemClickLisener(new RechargeWeightGridAdapter.OnItemClickListener<RechargeDenomination>()
        {
            @Override
            public void OnItemClick(RechargeDenomination element)
            {
                createOrder(element.getDenomination());
            }
        });
    }

    private void createOrder(long amonut)
    {
        // Ignores clicks once the dialog is dismissed, so a repeated click cannot open a second
        // payment dialog.
        if(isShowing())
        {
            // With no user, the order source defaults to 2.
            new RechargePayWayDialog(getContext(), PayDataManager.getRechargeOrder(amonut, user != null? user.source: 2)).show();
            dismiss();
        }
    }
}
