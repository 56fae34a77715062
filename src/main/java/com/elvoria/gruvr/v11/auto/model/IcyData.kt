/*
 * Observable holding the latest IcyInfo, notifying observers only when a different non-null value
 * arrives.
 */
package com.elvoria.gruvr.v11.auto.model

import com.google.android.exoplayer2.metadata.icy.IcyInfo
import java.util.Observable

class IcyData : Observable() {
  var data: IcyInfo? = null
    set(value) {

      if (data != null) {
        if (value == data) {
          //nothing has changed so dont send update
          return
        }
      }

      if (value != null) {
        field = value
      } else {
        throw NullPointerException()
      }

      setChanged()
      notifyObservers()
    }
  /**
   * Made public so code outside the class can reset the changed flag.
   */
  public override fun clearChanged() {
    super.clearChanged()
  }
}
