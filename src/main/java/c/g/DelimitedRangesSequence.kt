/*
 * Lazily splits input into the ranges between the separator matches that getNextMatch reports as
 * (index, length), starting from startIndex clamped into 0..length. The iterator works one range
 * ahead: hasNext and next call calcNext only while nextState is -1, so repeated hasNext calls do
 * not advance, and next hands out nextItem and sets the state back to -1. Ranges exclude the
 * separators, and the last range always runs to the end of the input.
 */
package c.g

private class DelimitedRangesSequence(
        private val input: CharSequence,
        private val startIndex: Int,
        private val limit: Int,
        private val getNextMatch: (CharSequence, Int) -> Pair<Int, Int>?
) : Sequence<IntRange> {
    override fun iterator(): Iterator<IntRange> {
        return object : Iterator<IntRange> {
            // 0=没有下一个，1=执行计算下一个，-1=没有计算下一个是否存在
            var nextState: Int = -1
            // 下一个结果
            var nextItem: IntRange? = null
            // 当前区间起点
            var currentStartIndex: Int = startIndex.coerceIn(0, input.length)
            // 下一次查找的位置，-1 表示结束
            var nextSearchIndex: Int = currentStartIndex
            // 已产生的区间数，用于 limit
            var counter: Int = 0

            // 计算下一个区间，存入 nextItem，并把 nextState 设为 0（没有下一个）或 1
            private fun calcNext() {
                if (nextSearchIndex < 0) {
                    nextState = 0
                    nextItem = null
                } else {
                    // With limit > 0 the limit-th range takes the rest of the input unsplit: for
                    // "a,b,c" split on "," with limit 2, the first call gives 0..0, and the second
                    // call reaches counter 2 and gives 2..4, which is "b,c".
                    if (limit > 0 && ++counter >= limit || nextSearchIndex > input.length) {
                        nextItem = IntRange(currentStartIndex, input.lastIndex)
                        nextSearchIndex = -1
                    } else {
                        val match: Pair<Int, Int>? = getNextMatch(input, nextSearchIndex)
                        if (match != null) {
                            val (index: Int, length: Int) = match
                            nextItem = currentStartIndex until index
                            currentStartIndex = index + length
                            // After a zero-length match the search moves one character on, so the
                            // same empty match is not found again forever; at the end this pushes
                            // nextSearchIndex past length, and the check above then yields the
                            // final, possibly empty, range.
                            nextSearchIndex = currentStartIndex + (if (length == 0) 1 else 0)
                        } else {
                            nextItem = IntRange(currentStartIndex, input.lastIndex)
                            nextSearchIndex = -1
                        }
                    }
                    nextState = 1
                }
            }

            override fun next(): IntRange {
                if (nextState == -1) calcNext()
                if (nextState == 0) throw NoSuchElementException()
                // State 1 is set only after calcNext has stored a range.
                val result = nextItem as IntRange
                nextItem = null
                nextState = -1
                return result
            }

            override fun hasNext(): Boolean {
                if (nextState == -1) calcNext()
                return nextState == 1
            }
        }
    }

}
