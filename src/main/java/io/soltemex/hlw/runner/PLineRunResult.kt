package io.soltemex.hlw.runner

/** P Line 실행 결과 — [PLineRunner.run]이 내는 [PLineRunner.PLineResult]. */
typealias PLineRunResult = PLineRunner.PLineResult
