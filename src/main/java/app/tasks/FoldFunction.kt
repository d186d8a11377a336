/*
 * Implements a two-argument function whose behaviour kind picks. Kinds 1 and 2 run the block only
 * when a1.i_2.a(signal) returns false, while kind 0 passes both arguments to another helper. The
 * other kinds take an accumulator and a zc.e_2 element and return the next accumulator: they
 * count, search, collect, join into a string, or rebuild a context with the element added.
 */
package app.tasks

import android.os.CancellationSignal
import jd.a_2
import vc.l
import xd.v_2
import xd.y
import zc.h_2
import jd.e_2

// Two-argument callback whose behaviour is chosen by [kind]; most variants fold context elements.
class FoldFunction(
    @JvmField val kind: Int
) : e_2 {
    override fun invoke(first: Any?, second: Any?): Any? {
        return when (kind) {
            0 -> { val signal = first as CancellationSignal?
             val block = second as a_2
            com.bumptech.glide.d_2.c(signal, block)
            l.a }
            1 -> { val signal = first as CancellationSignal?
             val block = second as a_2
             if (!a1.i_2.a(signal)) {
                block.a()
            }
            l.a }
            2 -> { val signal = first as CancellationSignal?
             val block = second as a_2
             if (!a1.i_2.a(signal)) {
                block.a()
            }
            l.a }
            // Returns first unchanged and ignores second.
            3 -> first as Boolean
            4 -> (first as zc.g_2).plus(second as zc.e_2)
            5 -> (first as zc.g_2).plus(second as zc.e_2)
            // Adds one per element whatever the element is, so folding n elements from 0 yields n.
            6 -> (first as Int) + 1
            // Non-v_2 elements leave the accumulator unchanged. Starting from 0, the first v_2
            // returns that element; at the next v_2 the accumulator is not an Int, so count is 1
            // and 2 is returned.
            7 -> { val element = second as zc.e_2
             if (element is v_2) {
                val count = (first as? Int) ?: 1
                if (count == 0) element else count + 1
            } else {
                first
            }
            }
            8 -> { val found = first as v_2?
             val element = second as zc.e_2
             // Keeps the first v_2 found and ignores later ones.
             found ?: (element as? v_2)
 }
            // For each v_2, stores element.c(state.a) in state.b and the element in state.c at the
            // same index state.d, then advances state.d; both need a slot for every v_2 element.
            9 -> { val state = first as y
             val element = second as zc.e_2
             if (element is v_2) {
                val value = element.c(state.a)
                val values = state.b
                val index = state.d
                values[index] = value
                val elements = state.c
                state.d = index + 1
                elements[index] = element
            }
            state }
            10 -> { val acc = first as String
             val element = second as zc.e_2
             // Joins elements, for example "" then A gives "A", then B gives "A, B".
             if (acc.isEmpty()) element.toString() else "$acc, $element"
 }
            else -> { val context = first as zc.g_2
             val element = second as zc.e_2
             // Removing the element's key first means an existing element with the same key is
             // replaced, not duplicated.
             val rest = context.minusKey(element.getKey())
             val empty = h_2.a
             // The element stored under zc.c_2.a is always kept outermost
             if (rest === empty) {
                element
            } else {
                val outerKey = zc.c_2.a
                val outer = rest.get(outerKey) as zc.d_2?
                if (outer == null) {
                    zc.b_2(element, rest)
                } else {
                    // Example: rest holds X and the outer element O, and E is added; remaining is
                    // X, so the result is zc.b_2(O, zc.b_2(E, X)).
                    val remaining = rest.minusKey(outerKey)
                    if (remaining === empty) {
                        zc.b_2(outer, element)
                    } else {
                        zc.b_2(outer, zc.b_2(element, remaining))
                    }
                }
            }
            }
        }
    }
}
