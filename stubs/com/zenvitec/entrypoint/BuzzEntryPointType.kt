// Stand-in for the Zenvitec SDK's entry point kinds.
package com.zenvitec.entrypoint

enum class BuzzEntryPointType { FAB, POPUP, BOTTOM_SHEET, BANNER, CUSTOM }
