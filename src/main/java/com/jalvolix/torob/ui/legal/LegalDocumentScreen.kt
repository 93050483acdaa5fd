/*
 * Shows one of eight built-in text documents on a scrollable screen with a back button, picking
 * the app-bar title and the body text from the given LegalDocType. LegalDocumentScreen maps the
 * type to a title string and to one of the private body constants, then passes the body to
 * LegalContent. LegalContent turns each line into styled Text according to its leading marker. The
 * only state is the scroll position remembered by the column. The bodies are top-level vals, so
 * each is built once, when the file's values are first initialized.
 */
package com.jalvolix.torob.ui.legal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.jalvolix.torob.BuildConfig
import com.jalvolix.torob.ui.theme.Space
import com.jalvolix.torob.util.toFa

/**
 * Renders the Terms / Privacy documents from the built-in
 * [TERMS_CONTENT] / [PRIVACY_CONTENT] texts, and the help documents from theirs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LegalDocumentScreen(type: LegalDocType, onBack: () -> Unit) {
    // The app-bar title is separate from the `#` heading inside each body, so the screen shows
    // both. Both `when` expressions have no else branch, so a new LegalDocType constant will not
    // compile until it is given a title here and a body below.
    val title = when (type) {
        LegalDocType.TERMS -> "قوانین و شرایط استفاده"
        LegalDocType.PRIVACY -> "حریم خصوصی"
        LegalDocType.HOW_IT_WORKS -> "راهنما"
        LegalDocType.SUPPORT -> "پشتیبانی"
        LegalDocType.DOWNLOAD_DOCS -> "مستندات"
        LegalDocType.CONTENT_POLICY -> "سیاست محتوا"
        LegalDocType.LICENSE -> "مجوز"
        LegalDocType.ABOUT -> "درباره"
    }
    // Each type maps to exactly one body constant. Reusing a constant for two types would show
    // identical text under different titles.
    val content = when (type) {
        LegalDocType.TERMS -> TERMS_CONTENT
        LegalDocType.PRIVACY -> PRIVACY_CONTENT
        LegalDocType.HOW_IT_WORKS -> HOW_IT_WORKS_CONTENT
        LegalDocType.SUPPORT -> SUPPORT_CONTENT
        LegalDocType.DOWNLOAD_DOCS -> DOWNLOAD_DOCS_CONTENT
        LegalDocType.CONTENT_POLICY -> CONTENT_POLICY_CONTENT
        LegalDocType.LICENSE -> LICENSE_CONTENT
        LegalDocType.ABOUT -> ABOUT_CONTENT
    }

    // The Scaffold's inner padding is applied before the horizontal padding and the scroll. This
    // keeps the scrolling area below the top bar and inset from the screen edges.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack, content = LegalDocumentIcons.backIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = Space.lg)
                .verticalScroll(rememberScrollState()),
        ) {
            // The trailing spacer is inside the scrolling column, so the last line can scroll
            // clear of the bottom edge.
            LegalContent(content)
            Spacer(Modifier.height(Space.xxxl))
        }
    }
}

/** Simple markdown-ish renderer: `#` title, `##` heading, `-` bullet,
 *  blank-line spacing. */
@Composable
private fun LegalContent(content: String) {
    // Each line is classified only by its prefix after trimming; there is no inline formatting. A
    // marker counts only when a space follows it. For example, "#Title" and a bare "-" fall
    // through to plain body text, and so does "## " with nothing after it, because trimming
    // reduces it to "##".
    Column(modifier = Modifier.fillMaxWidth()) {
        // The outer trim() drops blank lines at the start and end of the body, so no spacer is
        // drawn above the title or below the last line. The per-line trim makes indentation
        // irrelevant: "   - item" is still rendered as a bullet.
        content.trim().lines().forEach { rawLine ->
            val line = rawLine.trim()
            when {
                // Blank lines are not collapsed. Two consecutive blank lines stack two Space.sm
                // spacers.
                line.isBlank() -> Spacer(Modifier.height(Space.sm))

                // A heading adds Space.md above itself and Space.xs below. When the body puts a
                // blank line before a heading, the total gap above it is Space.sm plus Space.md.
                line.startsWith("## ") -> {
                    Spacer(Modifier.height(Space.md))
                    Text(
                        text = line.removePrefix("## "),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                    Spacer(Modifier.height(Space.xs))
                }

                // A title adds space only below itself. The bodies open with it, so the top of the
                // page has no extra gap.
                line.startsWith("# ") -> {
                    Text(
                        text = line.removePrefix("# "),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                    Spacer(Modifier.height(Space.sm))
                }

                // Each bullet is a Row with small vertical padding. Consecutive bullets get evenly
                // spaced without needing blank lines between them.
                line.startsWith("- ") -> {
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = Space.xxs)) {
                        // The bullet glyph and its two trailing spaces form a fixed-width leading
                        // cell, tinted with the primary color.
                        Text(
                            text = "•  ",
                            color = MaterialTheme.colorScheme.primary,
                        )
                        // weight(1f) gives the text all the width left after the bullet. Long
                        // items therefore wrap under their own first line and do not push past the
                        // row.
                        Text(
                            text = line.removePrefix("- "),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }

                else -> Text(
                    text = line,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

// ── Document bodies ──

private val PRIVACY_CONTENT = """
# سیاستِ حفظِ حریمِ خصوصیِ اپ نمونه

آخرین به‌روزرسانی: خرداد ۱۴۰۵

این سند توضیح می‌دهد چه داده‌هایی جمع‌آوری می‌شوند، چرا و چگونه محافظت می‌شوند.

## ۱) داده‌هایی که جمع‌آوری می‌کنیم
- شماره موبایل (برای ورود و احراز هویت).
- اطلاعاتِ اشتراک و تراکنش (برای مدیریتِ خرید).
- اطلاعاتِ فنیِ پایه (نسخه‌ی برنامه، نوع دستگاه، لاگِ خطا).
- داده‌های فروشگاه و کالاهایی که خودتان برای رصد اضافه می‌کنید.

## ۲) جمع‌آوریِ داده‌های ترب روی دستگاه
- استخراجِ اطلاعاتِ فروشگاه‌ها از ترب روی دستگاهِ شما و با شبکه‌ی شما انجام می‌شود.
- این داده‌ها به‌صورتِ محلی روی دستگاه ذخیره می‌شوند.
- ارسالِ نتیجه به سرور فقط برای حساب‌های مدیر (ادمین) و برای ساختِ کاتالوگِ مرجع انجام می‌شود؛ حساب‌های عادی نتیجه را به سرور نمی‌فرستند.

## ۳) هدفِ استفاده از داده‌ها
- احراز هویت و مدیریتِ حساب.
- ارائه و بهبودِ خدماتِ رصدِ قیمت.
- پشتیبانی و رفعِ خطا.
- مدیریتِ پرداخت و سوابقِ اشتراک.

## ۴) اشتراک‌گذاری با اشخاصِ ثالث
- اطلاعاتِ شخصی فروخته یا اجاره داده نمی‌شود.
- برای پرداخت و پیامک، فقط داده‌ی لازم و حداقلی به سرویس‌دهنده‌ها (مانند کافه‌بازار) ارسال می‌شود.
- در صورتِ الزامِ قانونی، اطلاعات مطابقِ قانون ارائه می‌شود.

## ۵) امنیت و نگهداری
- ارتباطِ برنامه با سرور با HTTPS انجام می‌شود.
- داده‌ها فقط تا مدتِ لازم نگهداری می‌شوند.
- با وجودِ اقداماتِ امنیتی، امنیتِ مطلق تضمین‌پذیر نیست.

## ۶) حقوقِ کاربر
- حقِ مشاهده، اصلاح یا حذفِ اطلاعاتِ حساب.
- حقِ درخواستِ حذفِ حساب.
- حقِ تماس با پشتیبانی درباره‌ی نحوه‌ی پردازشِ اطلاعات.

## ۷) تغییراتِ سیاست
- ممکن است این سیاست به‌روزرسانی شود.
- نسخه‌ی جدید در برنامه منتشر می‌شود و ادامه‌ی استفاده به معنای پذیرشِ آن است.

## ۸) ارتباط با ما
- پشتیبانی: ۰۹۰۰۰۰۰۰۰۰۰
""".trimIndent()

/**
 * trimIndent removes the empty first and last lines left by the raw-string delimiters.
 * LegalContent trims the whole body again, so stray surrounding blank lines would not show either
 * way.
 */
private val TERMS_CONTENT = """
# قوانین و شرایط استفاده از اپ نمونه

آخرین به‌روزرسانی: خرداد ۱۴۰۵

استفاده از اپ نمونه به معنای پذیرش این قوانین است.

## ۱) تعریف خدمات
- اپ نمونه ابزاری برای رصدِ قیمت و رتبه‌ی فروشگاه‌ها و رقبا در ترب است.
- داده‌ها از صفحاتِ عمومیِ ترب و روی دستگاهِ شما جمع‌آوری می‌شوند.
- اپ نمونه وابسته به ترب نیست و خدمتی مستقل است.

## ۲) شرایط استفاده
- استفاده باید صرفاً برای اهداف قانونی و تحلیلِ کسب‌وکارِ خودتان باشد.
- بارِ غیرمتعارف بر سرویس‌ها یا تلاش برای دور زدنِ محدودیت‌ها مجاز نیست.
- در صورت سوءاستفاده، توسعه‌دهنده حق محدود یا مسدود کردنِ حساب را دارد.

## ۳) ثبت‌نام و احراز هویت
- ورود با شماره موبایل و کدِ یک‌بارمصرف (OTP) انجام می‌شود.
- مسئولیتِ نگهداریِ امنِ دسترسی به حساب با کاربر است.

## ۴) پرداخت و اشتراک
- برخی امکانات نیازمند خرید اشتراک هستند.
- خرید از طریق کافه‌بازار و تابعِ قوانینِ خرید درون‌برنامه‌ای کافه‌بازار است.
- قوانینِ لغو و بازپرداخت تابعِ مقرراتِ کافه‌بازار است.

## ۵) صحتِ داده‌ها
- داده‌های قیمت و رتبه «عکسِ لحظه‌ای» هستند و ممکن است با مقدارِ فعلیِ ترب فرق داشته باشند.
- صحت، کامل بودن یا به‌روز بودنِ داده‌ها تضمین نمی‌شود.
- تصمیمِ نهایی بر عهده‌ی کاربر است.

## ۶) مالکیت فکری
- مالکیتِ کد، طراحی و نشانِ تجاریِ اپ نمونه متعلق به توسعه‌دهنده است.
- کپی‌برداری یا استفاده‌ی غیرمجاز از اجزای برنامه مجاز نیست.

## ۷) تغییرِ قوانین
- این قوانین ممکن است به‌روزرسانی شوند.
- ادامه‌ی استفاده به معنای پذیرشِ نسخه‌ی جدید است.

## ۸) ارتباط با ما
- پشتیبانی: ۰۹۰۰۰۰۰۰۰۰۰
""".trimIndent()

/**
 * This body has no plain paragraphs. After the title, every line is either a `##` heading, a `-`
 * bullet or a blank spacer.
 */
private val HOW_IT_WORKS_CONTENT = """
# راهنمای کار با اپ نمونه

## ۱) افزودن فروشگاه
- پیوندِ فروشگاه در ترب یا دامنه‌ی سایتِ فروشگاه را وارد کنید.
- نخستین فروشگاهی که اضافه می‌کنید «فروشگاهِ من» می‌شود.

## ۲) به‌روزرسانی
- کالاها و فروشندگانِ هر کالا روی دستگاهِ شما از ترب خوانده می‌شوند.
- پیشرفت روی کارتِ فروشگاه و در اعلان دیده می‌شود؛ می‌توانید آن را متوقف کنید یا ادامه دهید.

## ۳) مقایسه با رقبا
- رتبه‌ی قیمتِ شما در برابرِ رقبا برای هر کالا نشان داده می‌شود.
- با ثبتِ قیمتِ خرید، کالاهایی که رقیب زیرِ قیمتِ خریدِ شما می‌فروشد مشخص می‌شوند.
""".trimIndent()

/**
 * The sentence line has no marker, so it takes the else branch and renders as bodyMedium text
 * without a bullet.
 */
private val SUPPORT_CONTENT = """
# پشتیبانیِ اپ نمونه

برای گزارشِ مشکل یا هر پرسشی با ما تماس بگیرید.

- تلفنِ پشتیبانی: ۰۹۰۰۰۰۰۰۰۰۰
- در گزارشِ مشکل، نسخه‌ی برنامه و شرحِ کوتاهی از کاری که انجام می‌دادید را بنویسید.
""".trimIndent()

/**
 * This body has no `##` headings, so it renders as a title followed directly by bullets.
 */
private val DOWNLOAD_DOCS_CONTENT = """
# مستنداتِ اپ نمونه

- راهنمای کاملِ برنامه و نسخه‌ی دسکتاپ (PWA) از پشتیبانی دریافت می‌شود.
- تلفنِ پشتیبانی: ۰۹۰۰۰۰۰۰۰۰۰
""".trimIndent()

/**
 * Like the other short bodies, this text depends only on the title and bullet markers that
 * LegalContent recognizes.
 */
private val CONTENT_POLICY_CONTENT = """
# سیاستِ استفاده از محتوا در اپ نمونه

- قیمت‌ها و نامِ کالاها از صفحاتِ عمومیِ ترب خوانده می‌شوند و متعلق به صاحبانِ آن‌ها هستند.
- این داده‌ها فقط برای تحلیلِ کسب‌وکارِ خودتان است؛ انتشار یا فروشِ دوباره‌ی آن‌ها مجاز نیست.
- بارِ غیرمتعارف بر ترب یا دور زدنِ محدودیت‌های آن مجاز نیست.
""".trimIndent()

/**
 * The layout matches the content-policy body: one title, a blank spacer, then bullets only.
 */
private val LICENSE_CONTENT = """
# مجوزِ استفاده از اپ نمونه

- حقِ استفاده از برنامه برای یک حساب و در مدتِ اعتبارِ اشتراکِ آن داده می‌شود.
- کد، طراحی و نشانِ اپ نمونه متعلق به توسعه‌دهنده است و کپی یا توزیعِ دوباره‌ی آن مجاز نیست.
- کتابخانه‌های متن‌بازِ به‌کاررفته در برنامه تابعِ مجوزِ خودشان هستند.
""".trimIndent()

/**
 * The version line is interpolated from BuildConfig.VERSION_NAME passed through toFa. Because this
 * is a val, the string is built once when initialized, not on each recomposition.
 */
private val ABOUT_CONTENT = """
# درباره‌ی اپ نمونه

اپ نمونه ابزاری برای رصدِ قیمت و رتبه‌ی فروشگاه‌ها و رقبا در ترب است.

- نسخه: ${BuildConfig.VERSION_NAME.toFa()}
- اپ نمونه وابسته به ترب نیست و خدمتی مستقل است.
""".trimIndent()
