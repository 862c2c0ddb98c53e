/*
 * Integer codes that mark which request a returned result belongs to.
 */
package com.obnerio.pick.utilities

internal object RequestCodeManager {

    var PICK = 0
    var Choose_Directory = 1
    var Choose_File = 2
    var PERMISSION = 10
}
