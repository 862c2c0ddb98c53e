// Small stand-in for the unavailable com.jzxiang time-picker library, written for this app's calls.
package com.jzxiang.pickerview.data

enum class Type {
    ALL
}
