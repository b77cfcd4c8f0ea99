// Stand-in for the payment SDK's payment page activity, which is not served: a plain Activity.
package com.phonepe.intent.sdk.ui.b2bPg

import android.app.Activity

class B2bPgActivity : Activity()
