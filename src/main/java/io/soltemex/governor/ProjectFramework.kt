/*
 * Classifies a generated project's framework as a serializable enum and attaches per-framework
 * guidance for code generation. isFrontend tests membership in a fixed set of five constants, and
 * isBackend is simply its negation, so every constant is exactly one of the two. qualityTips maps
 * a constant to a multi-line rule text ending in a build-check command, or to an empty string when
 * the when expression falls through to else.
 */
package io.soltemex.governor

import kotlinx.serialization.Serializable

// ═══════════════════════════════════════════════════════════════════
// ProjectFramework — 프로젝트 프레임워크 분류 전용 enum
//
// ⚠️ 코드 생성 품질 가이드용
//
// ═══════════════════════════════════════════════════════════════════

@Serializable
enum class ProjectFramework {
    /**
     * kotlinx.serialization encodes enum constants by name, so renaming one changes the serialized
     * form of stored values, while reordering them does not.
     */
    SPRING_BOOT_KOTLIN,
    SPRING_BOOT_JAVA,
    FASTAPI,
    DJANGO,
    EXPRESS_TS,
    NESTJS_TS,
    LARAVEL_PHP,
    GO_GIN,
    /**
     * VUE_TS starts the five constants listed in isFrontend; a new frontend constant must be added
     * to that set too, otherwise isBackend reports it as a backend.
     */
    VUE_TS,
    REACT_TS,
    /**
     * ANGULAR_TS and SVELTE_TS have no branch in qualityTips, so they reach else and callers
     * receive an empty string for them.
     */
    ANGULAR_TS,
    SVELTE_TS,
    NEXTJS_TS;

    /** 프론트엔드 프레임워크 여부 */
    val isFrontend: Boolean
        get() = this in setOf(VUE_TS, REACT_TS, ANGULAR_TS, SVELTE_TS, NEXTJS_TS)

    /** 백엔드 프레임워크 여부 */
    val isBackend: Boolean
        get() = !isFrontend

    /**
     * 프레임워크별 코드 생성 품질 가이드
     *
     * 가이드가 없는 프레임워크는 빈 문자열.
     */
    val qualityTips: String
        get() = when (this) {
            // ──────────────────────────────────────
            // Backend
            // ──────────────────────────────────────

            SPRING_BOOT_KOTLIN -> """
⚠ Spring Boot Kotlin 규칙:
- jakarta.persistence 사용 (javax 금지)
- Entity: var 필드 + @Enumerated(EnumType.STRING)
- Repository: JpaRepository 기본 메서드만 (findByIdOrNull 같은 커스텀 금지)
- DTO: data class + companion object from() 변환
- @Transactional(readOnly=true) 읽기 전용 구분
- build.gradle.kts: plugin.spring + plugin.jpa + starter-validation
- 빌드 검증: ./gradlew compileKotlin""".trimIndent()

            // Each branch is a raw string that opens with a newline; trimIndent drops that leading
            // blank line and, since the lines carry no indent, leaves the remaining text
            // unchanged.
            SPRING_BOOT_JAVA -> """
⚠ Spring Boot Java 규칙:
- jakarta.persistence 사용 (javax 금지)
- Entity: private 필드 + getter/setter (Lombok @Data 가능)
- 빌드 검증: ./gradlew compileJava 또는 mvn compile""".trimIndent()

            // The raw string ends at the last three of the four quotes, so the text keeps one
            // trailing quote that closes the python -c argument.
            FASTAPI -> """
⚠ FastAPI + Python 규칙:
- SQLAlchemy 2.0: Mapped[T] + mapped_column() 방식만 사용. Column() 구식 금지!
- Pydantic v2: model_config = ConfigDict() 사용. class Config 구식 금지
- Pydantic v2: @field_validator 사용. @validator 구식 금지
- from __future__ import annotations 사용 시 주의 (Pydantic과 충돌 가능)
- async def 엔드포인트: DB 작업은 sync로 하되 run_in_executor 또는 def(동기) 사용
- requirements.txt: 버전 고정 (fastapi>=0.109, sqlalchemy>=2.0, pydantic>=2.0)
- 빌드 검증: python -c "from app.main import app; print(app.title)"""".trimIndent()

            DJANGO -> """
⚠ Django 규칙:
- models.py: models.Model 상속, CharField/IntegerField 등
- views.py: APIView 또는 ViewSet (DRF)
- serializers.py: ModelSerializer
- urls.py: path() + DefaultRouter
- settings.py: INSTALLED_APPS에 앱 등록
- 빌드 검증: python manage.py check""".trimIndent()

            EXPRESS_TS -> """
⚠ Express + TypeScript 규칙:
- tsconfig.json: strict: true, esModuleInterop: true
- import express from 'express' (not require)
- 미들웨어: express.json() 필수! 빠지면 req.body가 undefined
- 에러 핸들러: (err, req, res, next) 4개 파라미터
- ⚠ 타입/인터페이스 수정 시 types.ts 정의도 반드시 함께 수정! 필드 추가하면 interface에도 추가
- ⚠ SQLite 사용 금지 (better-sqlite3 네이티브 모듈 문제). 인메모리 배열 또는 JSON 파일 사용
- 빌드 검증: npx tsc --noEmit""".trimIndent()

            NESTJS_TS -> """
⚠ NestJS 규칙:
- @Module, @Controller, @Injectable 데코레이터
- DTO: class-validator (@IsString, @IsNotEmpty)
- TypeORM Entity: @Entity, @Column, @PrimaryGeneratedColumn
- 서비스: constructor injection (@Inject 불필요)
- 빌드 검증: npx nest build""".trimIndent()

            LARAVEL_PHP -> """
⚠ Laravel 규칙:
- Eloquent Model: protected fillable/guarded
- Controller: resource routes (Route::resource)
- Migration: Schema::create + up/down
- 빌드 검증: php artisan route:list""".trimIndent()

            // Branches are matched by constant, not by declaration order, so moving constants
            // within the enum leaves every tip attached to the same framework.
            GO_GIN -> """
⚠ Go + Gin 규칙:
- go mod init <module-name> + go mod tidy
- ⚠ import 경로는 반드시 go.mod의 module 이름과 일치! (예: module myapp → import "myapp/handlers")
- ⚠ EDIT 시 func 경계 파손 주의. Go는 중괄호 위치가 엄격 — func 시작줄에 { 필수
- Handler: func(c *gin.Context)
- 구조체: json 태그 필수 (json:"field_name")
- 에러: if err != nil 패턴
- ⚠ 모든 파일이 하나의 main.go에 있으면 패키지 분리 금지. 패키지 분리 시 별도 디렉토리+go파일 필요
- 빌드 검증: go build ./...""".trimIndent()

            // ──────────────────────────────────────
            // Frontend
            // ──────────────────────────────────────

            VUE_TS -> """
⚠ Vue 3 + TypeScript 규칙:
- Composition API: <script setup lang="ts"> 사용
- ref()/reactive()/computed() — Options API 금지
- defineProps<T>(), defineEmits<T>() 타입 제네릭
- import 경로: 상대경로 사용
- Tailwind: class 속성에 직접 사용
- 빌드 검증: npx vite build""".trimIndent()

            REACT_TS -> """
⚠ React + TypeScript 규칙:
- React 18: createRoot 사용 (ReactDOM.render 금지)
- import 경로: 상대경로(../) 사용. @/ alias는 vite.config에 설정 필요
- useState/useEffect: 의존성 배열 정확히 지정
- fetch: useEffect 안에서 호출, cleanup 함수로 취소
- 이벤트 핸들러: React.ChangeEvent<HTMLInputElement> 등 타입 명시
- Tailwind: className 사용 (class 금지)
- 빌드 검증: npx vite build""".trimIndent()

            // NEXTJS_TS is declared after SVELTE_TS yet counts as frontend through the isFrontend
            // set, so its tips sit with the other frontend rules.
            NEXTJS_TS -> """
⚠ Next.js 14 (App Router) 규칙:
- src/app/layout.tsx 필수! 삭제/덮어쓰기 금지. RootLayout은 html+body 태그 포함
- src/app/page.tsx: 'use client' 최상단 (useState/useEffect 사용 시)
- ⚠ import 경로: @/ alias 사용 시 tsconfig.json에 paths 설정 필수. 없으면 상대경로(../) 사용
- ⚠ EDIT 시 컴포넌트 함수 경계 파손 주의. export default function 시작~마지막 } 사이만 수정
- ⚠ EDIT로 코드 추가 시 기존 return문 안에 삽입. 함수 밖에 코드가 붙으면 Syntax Error
- Server Component(기본) vs Client Component('use client'): useState 쓰면 반드시 'use client'
- 빌드 검증: npx next build""".trimIndent()

            else -> ""
        }
}
