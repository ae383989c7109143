// Stand-in for the obfuscated user-agent part selector a_2 (outside code).
package com.fasterxml.jackson.databind.ext

class a_2(val c: Int)
