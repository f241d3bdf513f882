/*
 * Orders address strings ascending by ServerDiscovery.ipRank, lowest rank first.
 */
package com.welvatec.lematrix

internal class MainActivityCandidatesOfComparator1 : Comparator<String> {
        override fun compare(a: String, b: String) = compareValues(ServerDiscovery.ipRank(a), ServerDiscovery.ipRank(b))
    }
