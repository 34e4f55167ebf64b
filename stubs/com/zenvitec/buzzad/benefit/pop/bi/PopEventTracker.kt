// Stand-in for the pop library's event tracker: logs the pop's dialog events instead of sending them.
package com.zenvitec.buzzad.benefit.pop.bi

import com.zenvitec.lib.BuzzLog

class AttributeMapBuilderImpl

class PopEventTracker(private val unitId: String, private val attributeMapBuilder: AttributeMapBuilderImpl) {
    enum class EventType { DIALOG_SHOW, DIALOG_CLICK }

    enum class EventName { OVERLAY_PERMISSION, OVERLAY_PERMISSION_OK, OVERLAY_PERMISSION_CANCEL }

    fun trackEvent(eventType: EventType, eventName: EventName) {
        BuzzLog.d("PopEventTracker", "$unitId $eventType $eventName")
    }
}
