// Stand-in for the AdPopcorn SSP SDK's SSPErrorCode: the reason a load failed, as a message.
package com.igaworks.ssp

class SSPErrorCode(val errorMessage: String)
