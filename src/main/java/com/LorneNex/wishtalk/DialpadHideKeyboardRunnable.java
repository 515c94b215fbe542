package com.LorneNex.wishtalk;

final class DialpadHideKeyboardRunnable implements Runnable {
    final PhoneFragment fragment;

    DialpadHideKeyboardRunnable(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Any failure is only logged, so nothing propagates out of this posted task.
        try {
            CommonGui.getInstance().hideKeyboard(this.fragment.getActivity(), this.fragment.numberInput, "DialpadStart from timer");
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "phone StartDialpadPage inner run", e);
        }
    }
}
