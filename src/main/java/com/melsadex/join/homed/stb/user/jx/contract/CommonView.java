package com.melsadex.join.homed.stb.user.jx.contract;

import com.melsadex.join.homed.stb.user.jx.IBaseView;

/**
 * Delete-dialog and after-clear callbacks shared by the list views that extend it.
 */
public interface CommonView extends IBaseView {
    void showDialogDelete();

    void afterClear();
}
