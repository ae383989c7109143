// Stand-in for the billing client's obfuscated result and product details classes (outside code).
package com.android.billingclient.api

class h_2(val a: Int)

class j_2(val a: String, val b: Long, val c: String)

class k_2(val a: String, val b: Long, val c: String, val d: String, val e: Int, val f: Int)

class l_2(val a: String, val b: String?, val c: String, val d: Phases, val e: List<String>, val f: Installments?) {
    class Phases(val phaseList: ArrayList<k_2?>)

    class Installments(val value: Int, val count: Int)
}

class m_2(val c: String, val d: String, val e: String, val f: String, val g: String, val j: List<l_2>?, val k: List<j_2?>?) {
    fun a() = k?.firstOrNull()
}

class o(val b: String)
