// Stand-in for the pop library's toolbar holder types that PopConfig names.
package com.zenvitec.buzzad.benefit.pop.toolbar

interface PopToolbarHolder

class DefaultPopToolbarHolder : PopToolbarHolder
