package c.g

private class d_2(
        private val input: CharSequence,
        private val alG: Int,
        private val limit: Int,
        private val getNextMatch: (CharSequence, Int) -> Pair<Int, Int>?
) : Sequence<IntRange> {
    override fun iterator(): Iterator<IntRange> {
        return object : Iterator<IntRange> {
            // 0=没有下一个，1=执行计算下一个，-1=没有计算下一个是否存在
            var alI: Int = -1
            // 下一个结果
            var alL: IntRange? = null
            // 当前区间起点
            var alJ: Int = alG.coerceIn(0, input.length)
            // 下一次查找的位置，-1 表示结束
            var alK: Int = alJ
            // 已产生的区间数，用于 limit
            var alM: Int = 0

            // 0=没有下一个，1=执行计算下一个，-1=没有计算下一个是否存在
            private fun vv() {
                if (alK < 0) {
                    alI = 0
                    alL = null
                } else {
                    if (limit > 0 && ++alM >= limit || alK > input.length) {
                        alL = IntRange(alJ, input.lastIndex)
                        alK = -1
                    } else {
                        val match: Pair<Int, Int>? = getNextMatch(input, alK)
                        if (match != null) {
                            val (index: Int, length: Int) = match
                            alL = alJ until index
                            alJ = index + length
                            alK = alJ + (if (length == 0) 1 else 0)
                        } else {
                            alL = IntRange(alJ, input.lastIndex)
                            alK = -1
                        }
                    }
                    alI = 1
                }
            }

            override fun next(): IntRange {
                if (alI == -1) vv()
                if (alI == 0) throw NoSuchElementException()
                val result = alL as IntRange
                alL = null
                alI = -1
                return result
            }

            override fun hasNext(): Boolean {
                if (alI == -1) vv()
                return alI == 1
            }
        }
    }

}
