// Stand-in for the pop library's preview message view types that PopConfig names (the stand-in pop shows no previews).
package com.zenvitec.buzzad.benefit.pop.message

interface PopAdMessageView

interface PopAnonymousMessageView

interface PopArticleMessageView

class DefaultPopAdMessageView : PopAdMessageView

class DefaultPopAnonymousMessageView : PopAnonymousMessageView

class DefaultPopArticleMessageView : PopArticleMessageView
