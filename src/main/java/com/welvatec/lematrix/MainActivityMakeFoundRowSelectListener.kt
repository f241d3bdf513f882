/*
 * Stores the candidate address picked in a found-device row's spinner into the group's selectedIp.
 */
package com.welvatec.lematrix

import android.view.View
import android.widget.AdapterView

internal class MainActivityMakeFoundRowSelectListener(private val group: MainActivity.FoundGroup, private val cands: List<String>) : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // A position past the end of cands stores null rather than throwing.
                group.selectedIp = cands.getOrNull(pos)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
