package io.soltemex.governor

/** 생성/수정 대상 소스 파일 — [CodeGenHelpers.SourceFile]의 다른 이름 */
typealias SourceFile = CodeGenHelpers.SourceFile

/** FixAgent가 다루는 파일 — [CodeGenHelpers.SourceFile]의 다른 이름 */
typealias FileEntry = CodeGenHelpers.SourceFile

/** 소스 파일의 선언 — [GeneratedCodeFixer.Declaration]의 다른 이름 */
typealias Declaration = GeneratedCodeFixer.Declaration
