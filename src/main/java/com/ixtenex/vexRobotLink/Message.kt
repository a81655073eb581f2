/*
 * Pairs a byte payload with a reply length; both fields are mutable.
 */
package com.ixtenex.vexRobotLink

class Message(var data: UByteArray, var replyLength: Int)
