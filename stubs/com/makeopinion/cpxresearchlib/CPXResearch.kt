// Stand-in for com.makeopinion.cpxresearchlib.CPXResearch (CPX Research surveys SDK): init keeps the
// configuration it is given; no surveys are served here.
package com.makeopinion.cpxresearchlib

import com.makeopinion.cpxresearchlib.models.CPXConfiguration

class CPXResearch private constructor(val configuration: CPXConfiguration) {
    companion object {
        fun init(configuration: CPXConfiguration) = CPXResearch(configuration)
    }
}
