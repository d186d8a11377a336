/*
 * Distinguishes the two kinds of Item: calendar events and to-dos.
 */
package cn.velderio.yxcalendar

enum class ItemType { EVENT, TODO }
