/*
 * Defines three possible actions: None, Import or Refresh.
 */
package com.jalvolix.torob.domain.refresh

enum class GateAction {
    None,

    Import,

    Refresh,
}
