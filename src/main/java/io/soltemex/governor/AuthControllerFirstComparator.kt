package io.soltemex.governor

// 이름에 AuthController가 포함된 항목을 앞으로 정렬
internal class AuthControllerFirstComparator : Comparator<FileEntry> {
    /**
     * Only two ranks, so other entries compare equal and a stable sort keeps their order.
     */
    override fun compare(a: FileEntry, b: FileEntry): Int = compareValues(if (a.path.contains("AuthController", true)) 0 else 1, if (b.path.contains("AuthController", true)) 0 else 1)
}
