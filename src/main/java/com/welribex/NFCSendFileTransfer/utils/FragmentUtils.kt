/*
 * Runs a block of fragment operations inside one transaction, then commits it.
 */
package com.welribex.NFCSendFileTransfer.utils

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

fun FragmentManager.open(block: FragmentTransaction.() -> Unit) {
    beginTransaction().apply(block).commit()
}
