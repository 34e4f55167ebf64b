package com.zenvitec.buzzad.benefit.pop.eventbus

/**
 * Published on RxBus by BuzzPermissionActivity when the overlay permission flow ends: granted or not.
 */
data class PopPermissionCompleteEvent(val isGranted: Boolean = true)
