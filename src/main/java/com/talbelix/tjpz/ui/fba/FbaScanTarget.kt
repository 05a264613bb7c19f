/*
 * Enumerates three scan targets: DOC, BOX and SKU.
 */
package com.talbelix.tjpz.ui.fba

enum class FbaScanTarget { DOC, BOX, SKU }
