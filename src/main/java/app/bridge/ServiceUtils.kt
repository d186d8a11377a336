package app.bridge

import android.os.CancellationSignal
import android.util.Log
import credentials.SignInOption
import requests.CredentialOption
import requests.CredentialRequest

object ServiceUtils {
    /**
     * Returns whether the [CancellationSignal] is already canceled; logs when it is or when none is given.
     */
    @JvmStatic
    fun isCancelled(cancellationSignal: CancellationSignal?): Boolean {
        // A null signal counts as not canceled, and that case is logged.
        cancellationSignal?.let {
            if (cancellationSignal.isCanceled) {
                Log.i("PlayServicesImpl", "the flow has been canceled")
                return true
            }
        } ?: Log.i("PlayServicesImpl", "No cancellationSignal found")
        return false
    }

    /**
     * Returns whether any option of the request is a [SignInOption].
     */
    @JvmStatic
    fun containsOption(request: CredentialRequest): Boolean {
        // An empty option list gives false.
        for (option in request.credentialOptions as List<CredentialOption>) {
            if (option is SignInOption) return true
        }
        return false
    }
}
