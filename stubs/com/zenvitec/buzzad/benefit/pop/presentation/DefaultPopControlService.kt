// Stand-in for the pop library's default control service: the base notification.
package com.zenvitec.buzzad.benefit.pop.presentation

import com.zenvitec.buzzad.benefit.pop.PopControlService

class DefaultPopControlService : PopControlService()
