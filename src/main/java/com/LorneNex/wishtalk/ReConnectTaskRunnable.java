/*
 * Restores the register setting. If it is stored as "0" while TabAct.savedRegister holds a value
 * other than empty or "0", that value is written back and savedRegister emptied so the restore
 * happens once; errors are only logged.
 */
package com.LorneNex.wishtalk;

final class ReConnectTaskRunnable implements Runnable {
   final PhoneFragment.ReConnectTask task;

   ReConnectTaskRunnable(PhoneFragment.ReConnectTask task) {
      this.task = task;
   }

   public final void run() {
      try {
         if(CommonGui.getInstance().getParameter("register").equals("0") && TabAct.savedRegister != null && TabAct.savedRegister.length() > 0 && !TabAct.savedRegister.equals("0")) {
            CommonGui.getInstance().saveParameter("register", TabAct.savedRegister);
            TabAct.savedRegister = "";
         }

      } catch (Throwable e) {
         CommonGui.getInstance().logError(2, "phone ReconnectTask inner run", e);
      }
   }
}
