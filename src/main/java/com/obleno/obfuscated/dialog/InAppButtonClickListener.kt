/*
 * Forwards a click on one in-app notification button to the dialog's weakly held Callback,
 * choosing onDismiss or onButtonClick by the button's action id.
 */
package com.obleno.obfuscated.dialog

import android.view.View
import android.widget.Button
import com.obleno.interactivead.internal.action.Action
import com.obleno.interactivead.internal.model.InAppButton

internal class InAppButtonClickListener(private val button: InAppButton,
                                        private val dialog: InAppNotificationDialog,
                                        buttonIndex: Int,
                                        listOfButtons: List<Button>): View.OnClickListener {
    override fun onClick(v: View?) {
        // A null action type counts as NONE, so it takes the button-click path; the dialog itself
        // is not closed here.
        if (button.actionType?.id ?: Action.ActionId.NONE == Action.ActionId.IN_APP_NOTIFICATION_DISMISS) {
            dialog.listener?.get()?.onDismiss()
        }
        else {
            dialog.listener?.get()?.onButtonClick(button.id)
        }
    }
}
