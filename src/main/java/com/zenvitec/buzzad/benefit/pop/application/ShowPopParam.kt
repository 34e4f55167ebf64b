/*
 * Holds the entry point and optional extra settings for one pop request.
 */
package com.zenvitec.buzzad.benefit.pop.application

import com.zenvitec.buzzad.benefit.presentation.navigation.EntryPoint

data class ShowPopParam(
    val entryPoint: EntryPoint,
    val extraShowPopParam: ExtraShowPopParam?,
)
