/*
 * Holds every user-facing string of the app in ten languages and picks the one matching the
 * language saved in the "shield" preferences. Strings sit in a table indexed first by language
 * position and then by an int key constant. The language position is the index of a code in CODES,
 * so CODES, NAMES and the table rows must stay in the same order. langIndex turns the saved code
 * into that position, the t overloads read one cell with a fallback to the simplified-Chinese row,
 * and saveLang clamps an index and stores its code. CYCLE lists language positions for stepping
 * through choices, leaving out position 1.
 */
package com.belbevan.shield;

import android.content.Context;

/**
 * 多语言文案表。
 * 支持：zh(简)/zhTW(繁)/en/ja/ko/fr/de/pl/nl/es。
 */
public final class I18n {
    /**
     * The constructor is private and the class is final, so no instance can be made. Every member
     * is static, and all state lives either in the constant arrays or in the shared preferences
     * that langIndex reads and saveLang writes. Callers therefore call I18n.t(...) directly. No
     * language field is cached in the class that could go stale: each lookup through the Context
     * overload asks the preferences again, so the table and the saved code are the only two things
     * that decide which string comes back.
     */
    private I18n() {}

    /**
     * Language codes as written to and read from the "lang" preference. A code's position here is
     * the language index used everywhere else: row i of the string table, NAMES[i] and the values
     * in CYCLE all refer to it. Inserting or reordering an entry therefore has to shift every one
     * of those in step, or the wrong language appears. Matching in langIndex is an exact,
     * case-sensitive equals, so a stored "zh-TW" or "ZH" would not match "zhTW" or "zh" and falls
     * back to index 0. A new language has to be appended here, in NAMES and as a full row in the
     * table.
     */
    public static final String[] CODES = { "zh", "zhTW", "en", "ja", "ko", "fr", "de", "pl", "nl", "es" };
    /**
     * Display names parallel to CODES, each written in its own language rather than translated
     * through the table. NAMES[i] therefore reads the same whatever language is active; NAMES[2]
     * is "English" under both the zh and ja settings. Nothing ties the two arrays together but
     * position, so this array must have exactly as many entries as CODES. A shorter array would
     * throw when indexed with a valid language index. A longer one would list a name that saveLang
     * can never store, because it clamps to CODES.length - 1.
     */
    public static final String[] NAMES = { "简体中文", "繁體中文", "English", "日本語", "한국어", "Français", "Deutsch", "Polski", "Nederlands", "Español" };

    // 文案 key
    public static final int WELCOME = 0, SLOGAN = 1, ENTER = 2, NEXT = 3, AGREE = 4, PRIV_TITLE = 5,
            PRIV_BODY = 6, SETUP_TITLE = 7, LANG_LABEL = 8, PERM_TITLE = 9,
            PERM_1 = 10, PERM_2 = 11, PERM_3 = 12, PERM_4 = 13, PERM_5 = 14, PERM_READY = 15,
            SET_TITLE = 16, SET_LANG = 17, SET_GLASS = 18, SET_GLASS_ON = 19, SET_GLASS_OFF = 20,
            SET_WALL = 21, WALL_1 = 22, WALL_2 = 23, WALL_3 = 24, WALL_LOCAL = 25,
            SET_FB = 26, FB_HINT = 27, FB_SEND = 28, FB_OK = 29, FB_QUEUED = 30, PROMO = 31,
            UP_OLD = 32, UP_NEW = 33,
            TAB_HOME = 34, TAB_PRIV = 35, TAB_APPS = 36, TAB_MORE = 37, TAB_SUP = 38, TAB_KING = 39,
            START = 40, STOP = 41, ON = 42, STANDBY = 43, SWIPE_HINT = 44, PROMO_EN = 45;

    // 各语言表 [langIdx][key]
    private static final String[][] T = {
        /* zh   */ { "欢迎使用坤鸽安全护盾，如若联系开发者合作、反馈等操作，请到KS慢脚上搜索：示例用户。",
                     "坤鸽安全护盾服务于人民，人民至上。",
                     "进入", "下一步", "我已阅读并同意",
                     "隐私政策与免责说明",
                     "1. 本应用属于个人自研安全工具，不是经过官方认证的杀毒软件；无法保证拦截或识别市面上 100% 的病毒、锁机或恶意程序，也可能存在误报或漏报。\n"
                        + "2. 严禁在本机测试真实病毒或恶意程序。任何因下载、安装、测试第三方软件或病毒导致的设备损坏、数据丢失、账号或财产损失，均由您自行承担，开发者不承担任何直接或间接责任。\n"
                        + "3. 本应用的拦截、清杀、冻结等处置动作基于内置规则自动判断，可能误伤正常应用；您可通过白名单或系统设置自行恢复，开发者不对误处置后果负责。\n"
                        + "4. 本应用完全免费，无任何付费内容（自愿赞赏除外）；禁止反编译、二次打包后用于任何付费目的；如发现二次改装或倒卖，请及时联系开发者。本应用及其名称、图标归开发者所有。\n"
                        + "5. 隐私说明：病毒识别名单、运行记录等数据仅保存在您的设备本地，不会上传您的位置、通讯录、短信、照片等任何私人信息；仅您主动提交的反馈会发送至开发者服务器。\n"
                        + "6. 申请的权限（悬浮窗、无障碍、电池优化、管理员、使用情况访问）仅用于安全防护功能本身，不作其他用途。\n"
                        + "7. 您主动提交的反馈内容可能被用于改进本应用；请勿在反馈中填写证件号码、密码等敏感个人信息。\n"
                        + "8. 本应用按「现状」提供，不对功能的持续性、无错误或不中断作任何明示或默示的担保；因操作系统升级、第三方应用变更、系统限制等导致功能部分或全部失效的，不构成开发者的责任。\n"
                        + "9. 请遵守您所在国家或地区的法律法规使用本应用；禁止将本应用用于任何违法或侵害他人权益的用途，由此产生的责任由使用者自行承担。\n"
                        + "10. 继续使用即表示您已完整阅读并同意以上全部内容；本说明随版本更新可能调整，以最新版本内展示的为准。",
                     "使用说明",
                     "选择语言", "必须开启的权限（都在这一页激活）",
                     "① 悬浮窗权限（全屏弹窗必需）", "② 无障碍权限（锁机侦测必需）", "③ 电池优化（后台保活）", "④ 管理员权限（锁屏，可选）", "⑤ 使用情况访问权限（识别前台应用）", "已就绪 ✓",
                     "🤓 本王设置", "选择当前语言", "按钮取用液态玻璃", "液态玻璃（默认）", "普通透明按钮", "取用壁纸", "默认1（专业白）", "默认2（女生壁纸）", "备案3（山峰风景）", "本地上传（自定义壁纸）", "反馈或新增功能（提交后会送到开发者的坤鸽服务器）", "请写下您的反馈或新功能建议…", "提交", "已提交，感谢您的反馈！", "暂时没传上服务器，已保存，稍后自动重试。",
                     "坤鸽安全护盾：服务于人民，打造真正牢固的护盾。",
                     "当前版本不是最新版，请更新：", "当前已是最新版",
                     "🏠 首页", "🔐 特权", "🧊 软件", "⋯ 更多", "💛 赞赏", "🤓 本王",
                     "开启护盾（摇一摇触发）", "关闭护盾", "护盾守护中 ✅", "护盾待命",
                     "右滑，进入下一页 →",
                     "BELBEVAN SECURITY SHIELD · SERVING THE PEOPLE" },
        /* zhTW */ { "歡迎使用坤鴿安全護盾，如需聯絡開發者合作、回饋等，請到KS慢腳搜尋：示例用户。",
                     "坤鴿安全護盾服務於人民，人民至上。",
                     "進入", "下一步", "我已閱讀並同意",
                     "隱私政策與免責說明",
                     "1. 本應用屬個人自研安全工具，並非經官方認證的防毒軟體；無法保證攔截或識別市面上 100% 的病毒、鎖機或惡意程式，也可能存在誤報或漏報。\n"
                        + "2. 嚴禁在本機測試真實病毒或惡意程式。任何因下載、安裝、測試第三方軟體或病毒造成的裝置損壞、資料遺失、帳號或財產損失，均由您自行承擔，開發者不承擔任何直接或間接責任。\n"
                        + "3. 本應用的攔截、清殺、凍結等處置動作基於內建規則自動判斷，可能誤傷正常應用；您可透過白名單或系統設定自行恢復，開發者不對誤處置後果負責。\n"
                        + "4. 本應用完全免費，無任何付費內容（自願讚賞除外）；禁止反編譯、二次打包後用於任何付費目的；如發現二次改裝或倒賣，請及時聯絡開發者。本應用及其名稱、圖示歸開發者所有。\n"
                        + "5. 隱私說明：病毒識別名單、執行記錄等資料僅保存在您的裝置本地，不會上傳您的位置、通訊錄、簡訊、照片等任何私人資訊；僅您主動提交的回饋會傳送至開發者伺服器。\n"
                        + "6. 申請的權限（懸浮窗、無障礙、電池最佳化、管理員、使用情況存取）僅用於安全防護功能本身，不作其他用途。\n"
                        + "7. 您主動提交的回饋內容可能被用於改進本應用；請勿在回饋中填寫證件號碼、密碼等敏感個人資料。\n"
                        + "8. 本應用按「現狀」提供，不對功能的持續性、無錯誤或不中斷作任何明示或默示的擔保；因作業系統升級、第三方應用變更、系統限制等導致功能部分或全部失效的，不構成開發者的責任。\n"
                        + "9. 請遵守您所在國家或地區的法律法規使用本應用；禁止將本應用用於任何違法或侵害他人權益的用途，由此產生的責任由使用者自行承擔。\n"
                        + "10. 繼續使用即表示您已完整閱讀並同意以上全部內容；本說明隨版本更新可能調整，以最新版本內展示的為準。",
                     "使用說明",
                     "選擇語言", "必須開啟的權限（都在這一頁啟用）",
                     "① 懸浮窗權限（全螢幕彈窗必需）", "② 無障礙權限（鎖機偵測必需）", "③ 電池最佳化（背景保活）", "④ 管理員權限（鎖屏，可選）", "⑤ 使用情況存取權限（辨識前台應用）", "已就緒 ✓",
                     "🤓 本王設定", "選擇目前語言", "按鈕取用液態玻璃", "液態玻璃（預設）", "普通透明按鈕", "取用桌布", "預設1（專業白）", "預設2（女生桌布）", "備案3（山峰風景）", "本地上傳（自訂桌布）", "回饋或新增功能（提交後會送到開發者的坤鴿伺服器）", "請寫下您的回饋或新功能建議…", "提交", "已提交，感謝您的回饋！", "暫時沒傳上伺服器，已保存，稍後自動重試。",
                     "坤鴿安全護盾：服務於人民，打造真正牢固的護盾。",
                     "目前版本不是最新版，請更新：", "目前已是最新版",
                     "🏠 首頁", "🔐 特權", "🧊 軟體", "⋯ 更多", "💛 讚賞", "🤓 本王",
                     "開啟護盾（搖一搖觸發）", "關閉護盾", "護盾守護中 ✅", "護盾待命",
                     "右滑，進入下一頁 →",
                     "BELBEVAN SECURITY SHIELD · SERVING THE PEOPLE" },
        /* en   */ { "Welcome to Belbevan Security Shield. To contact the developer for cooperation or feedback, search \"示例用户\" on Kuaishou (KS).",
                     "Belbevan Security Shield serves the people. The people come first.",
                     "Enter", "Next", "I have read and agree",
                     "Privacy Policy & Disclaimer",
                     "1. This app is a personally developed security tool, not a certified antivirus product. It cannot guarantee to block or detect 100% of viruses, lockers or malware on the market; false positives and missed detections may occur.\n"
                        + "2. NEVER test real viruses or malware on this device. Any device damage, data loss, account or property loss caused by downloading, installing or testing third-party software or viruses is entirely at your own risk; the developer bears no direct or indirect liability.\n"
                        + "3. Blocking, force-stop and freeze actions are judged automatically by built-in rules and may occasionally affect normal apps. You can restore them via the whitelist or system settings; the developer is not responsible for such outcomes.\n"
                        + "4. This app is completely free with no paid content (voluntary donations excepted). Decompiling or repacking it for any paid purpose is forbidden. If you find repackaged or resold copies, please contact the developer. The app, its name and its icon belong to the developer.\n"
                        + "5. Privacy: detection lists and run logs are stored locally on your device only. Your location, contacts, messages, photos or any other private data are never uploaded; only feedback you actively submit is sent to the developer's server.\n"
                        + "6. The requested permissions (overlay, accessibility, battery optimization, device admin, usage access) are used solely for the protection features themselves.\n"
                        + "7. Feedback you submit may be used to improve this app. Please do not include sensitive personal data such as ID numbers or passwords.\n"
                        + "8. This app is provided \"as is\", without any express or implied warranty of error-free, uninterrupted or continued operation. Partial or total failure caused by OS upgrades, third-party app changes or system restrictions is not the developer's responsibility.\n"
                        + "9. Use this app in compliance with the laws of your country or region. It must not be used for any illegal purpose or to infringe others' rights; users bear responsibility for such use.\n"
                        + "10. Continued use means you have fully read and agree to all of the above. This notice may be adjusted with version updates; the version shown inside the latest release prevails.",
                     "User Guide",
                     "Select language", "Required permissions (activate them all on this page)",
                     "1. Overlay permission (needed for full-screen alerts)", "2. Accessibility permission (needed for lock-screen detection)", "3. Battery optimization (keep alive in background)", "4. Device admin (screen lock, optional)", "5. Usage access (identify foreground app)", "Ready ✓",
                     "🤓 My Settings", "Current language", "Liquid glass buttons", "Liquid glass (default)", "Plain transparent buttons", "Wallpaper", "Default 1 (Pro White)", "Default 2 (Girl wallpaper)", "Backup 3 (Mountain view)", "Local upload (custom wallpaper)", "Feedback or feature request (sent to the developer's Belbevan server)", "Write your feedback or suggestions…", "Submit", "Submitted. Thank you for your feedback!", "Could not reach the server right now; saved and will retry automatically.",
                     "Belbevan Security Shield: serves the people, builds a truly solid shield.",
                     "This version is outdated. Please update: ", "You are on the latest version",
                     "🏠 Home", "🔐 Privilege", "🧊 Apps", "⋯ More", "💛 Support", "🤓 Me",
                     "Enable shield (shake to trigger)", "Disable shield", "Shield protecting ✅", "Shield standby",
                     "Swipe right to continue →",
                     "BELBEVAN SECURITY SHIELD · SERVING THE PEOPLE" },
        /* ja   */ { "坤鸽セキュリティシールドへようこそ。開発者との連携・フィードバックは、KS（快手）で「示例用户」を検索してください。",
                     "坤鸽セキュリティシールドは人民に奉仕します。人民至上。",
                     "入る", "次へ", "読んだ上で同意します",
                     "プライバシーポリシーと免責事項",
                     "1. 本アプリは個人開発のセキュリティツールであり、公式認証済みのウイルス対策ソフトではありません。市場のウイルス・ロッカー・マルウェアを 100% 検知・阻止できる保証はなく、誤検知や見落としも起こり得ます。\n"
                        + "2. 本機で実際のウイルスやマルウェアのテストをすることを固く禁じます。第三者製アプリやウイルスのダウンロード・インストール・テストにより端末が破損したり、データ・アカウント・財産に損失が生じた場合は、すべてご自身の責任であり、開発者は直接的・間接的を問わず一切の責任を負いません。\n"
                        + "3. 本アプリの検知・強制停止・凍結などの処理は内蔵ルールによる自動判定のため、正常なアプリに誤って影響することがあります。ホワイトリストやシステム設定から復旧でき、誤処理の結果について開発者は責任を負いません。\n"
                        + "4. 本アプリは完全無料で、有料コンテンツはありません（任意の投げ銭を除く）。逆コンパイルや再パッケージ化を金銭目的で行うことは禁止です。再改造・再販売を見つけた場合は開発者までご連絡ください。本アプリおよびその名称・アイコンは開発者に帰属します。\n"
                        + "5. プライバシーについて：ウイルス判定リストや動作記録などのデータは端末内のみに保存され、位置情報・連絡先・SMS・写真などの個人情報をアップロードすることはありません。ご自身が送信したフィードバックのみ開発者サーバーへ送られます。\n"
                        + "6. 申請した権限（オーバーレイ、ユーザー補助、電池の最適化、デバイス管理者、使用状況へのアクセス）は、保護機能のためだけに使用します。\n"
                        + "7. 送信されたフィードバックは本アプリの改善に使用されることがあります。証明書番号やパスワードなどの機微な個人情報は記載しないでください。\n"
                        + "8. 本アプリは「現状有姿」で提供され、機能の継続性・無誤動作・中断のない動作について、明示・黙示を問わず一切保証しません。OS のアップデート、第三者アプリの変更、システムの制限などによる機能の一部または全部の無効化は、開発者の責任ではありません。\n"
                        + "9. 所在国・地域の法令を遵守してご利用ください。違法な目的や他人の権利を侵害する目的での使用は禁止で、その責任は利用者が負います。\n"
                        + "10. 継続利用により、上記すべてを読み同意したものとみなします。本説明は版の更新で変更されることがあり、最新版での表示を優先します。",
                     "使い方",
                     "言語を選択", "必要な権限（すべてこのページで有効化）",
                     "① オーバーレイ権限（全画面警告に必須）", "② ユーザー補助権限（ロック検知に必須）", "③ 電池の最適化（バックグラウンド保持）", "④ デバイス管理者権限（画面ロック、任意）", "⑤ 使用状況アクセス権限（前面アプリの識別）", "準備完了 ✓",
                     "🤓 設定", "現在の言語", "リキッドガラスボタン", "リキッドガラス（既定）", "普通の透明ボタン", "壁紙", "既定1（プロフェッショナル白）", "既定2（ガール壁紙）", "備考3（山の風景）", "ローカルから選ぶ（カスタム壁紙）", "フィードバック・新機能のご提案（開発者の坤鸽サーバーへ送信）", "フィードバックやご提案を書いてください…", "送信", "送信しました。フィードバックありがとうございます！", "ただいまサーバーに届きませんでした。保存したので後で自動再送します。",
                     "坤鸽セキュリティシールド：人民に奉仕し、本当に強固な盾を。",
                     "お使いの版は最新ではありません。更新してください：", "最新版です",
                     "🏠 ホーム", "🔐 特権", "🧊 アプリ", "⋯ その他", "💛 支援", "🤓 自分",
                     "シールドを有効に（振って発動）", "シールドを無効に", "シールド守護中 ✅", "シールド待機中",
                     "右へスワイプで次へ →",
                     "BELBEVAN SECURITY SHIELD · SERVING THE PEOPLE" },
        /* ko   */ { "쿤거 시큐리티 실드에 오신 것을 환영합니다. 개발자에게 협력·피드백을 보내려면 KS(콰이쇼우)에서 '示例用户'를 검색하세요.",
                     "쿤거 시큐리티 실드는 국민을 위해 봉사합니다. 국민이 최우선입니다.",
                     "입장", "다음", "읽었으며 동의합니다",
                     "개인정보 정책 및 면책 조항",
                     "1. 본 앱은 개인이 개발한 보안 도구이며 공식 인증을 받은 백신 소프트웨어가 아닙니다. 시중의 바이러스·잠금 악성앱·멀웨어를 100% 차단하거나 탐지한다고 보장할 수 없으며, 오탐·미탐이 발생할 수 있습니다.\n"
                        + "2. 이 기기에서 실제 바이러스나 악성앱을 테스트하는 것을 금지합니다. 타사 앱이나 바이러스를 다운로드·설치·테스트하여 기기가 손상되거나 데이터, 계정, 재산에 손실이 발생하더라도 모두 본인의 책임이며, 개발자는 직접적·간접적 어떠한 책임도 지지 않습니다.\n"
                        + "3. 본 앱의 차단·강제종료·고정 등의 조치는 내장 규칙에 따라 자동 판단되므로 정상 앱에 영향을 줄 수 있습니다. 화이트리스트나 시스템 설정으로 직접 복구할 수 있으며, 오처리 결과에 대해 개발자는 책임지지 않습니다.\n"
                        + "4. 본 앱은 완전 무료이며 유료 콘텐츠가 없습니다(자발적 후원 제외). 역컴파일이나 재패키징을 금전 목적으로 하는 것을 금지합니다. 재조립·재판매를 발견하면 개발자에게 연락해 주십시오. 본 앱과 이름·아이콘은 개발자에게 귀속됩니다.\n"
                        + "5. 개인정보 안내: 탐지 목록과 동작 기록 등의 데이터는 기기에만 저장되며 위치·연락처·문자·사진 등 개인 정보를 업로드하지 않습니다. 직접 제출한 피드백만 개발자 서버로 전송됩니다.\n"
                        + "6. 요청한 권한(오버레이, 접근성, 배터리 최적화, 기기 관리자, 사용 정보 접근)은 보호 기능에만 사용됩니다.\n"
                        + "7. 제출한 피드백은 본 앱 개선에 사용될 수 있습니다. 신분증 번호, 비밀번호 등 민감한 개인정보는 적지 마십시오.\n"
                        + "8. 본 앱은 '있는 그대로' 제공되며, 기능의 지속성·오류 없음·중단 없음에 대해 명시적이든 묵시적이든 어떠한 보증도 하지 않습니다. OS 업그레이드, 타사 앱 변경, 시스템 제한 등으로 기능이 일부 또는 전부 작동하지 않더라도 개발자의 책임이 아닙니다.\n"
                        + "9. 소속 국가·지역의 법률을 준수하여 사용하십시오. 불법적 목적이나 타인의 권리 침해를 위해 사용하는 것을 금지하며, 그 책임은 이용자가 부담합니다.\n"
                        + "10. 계속 사용하면 위 내용을 모두 읽고 동의한 것으로 간주됩니다. 본 안내는 버전 업데이트에 따라 변경될 수 있으며 최신 버전의 표시를 따릅니다.",
                     "사용 설명",
                     "언어 선택", "필수 권한 (모두 이 페이지에서 활성화)",
                     "① 오버레이 권한 (전체 화면 알림에 필수)", "② 접근성 권한 (잠금 탐지에 필수)", "③ 배터리 최적화 (백그라운드 유지)", "④ 기기 관리자 권한 (화면 잠금, 선택)", "⑤ 사용 정보 접근 권한 (포그라운드 앱 식별)", "준비 완료 ✓",
                     "🤓 설정", "현재 언어", "액체 유리 버튼", "액체 유리 (기본)", "일반 투명 버튼", "배경화면", "기본 1 (프로 화이트)", "기본 2 (걸 배경화면)", "예비 3 (산 풍경)", "로컬에서 선택 (커스텀 배경)", "피드백·신기능 제안 (개발자의 쿤거 서버로 전송)", "피드백이나 제안을 적어 주세요…", "제출", "제출했습니다. 피드백 감사합니다!", "지금은 서버에 전달되지 않았습니다. 저장해 두었으니 나중에 자동 재시도합니다.",
                     "쿤거 시큐리티 실드: 국민을 위해 봉사하고 진짜 튼튼한 방패를 만듭니다.",
                     "현재 버전은 최신이 아닙니다. 업데이트해 주세요: ", "최신 버전입니다",
                     "🏠 홈", "🔐 특권", "🧊 앱", "⋯ 더보기", "💛 후원", "🤓 나",
                     "실드 켜기 (흔들어서 실행)", "실드 끄기", "실드 보호 중 ✅", "실드 대기 중",
                     "오른쪽으로 밀어 다음으로 →",
                     "BELBEVAN SECURITY SHIELD · SERVING THE PEOPLE" },
        /* fr   */ { "Bienvenue dans le Bouclier de sécurité Belbevan. Pour contacter le développeur (coopération, retours), cherchez « 示例用户 » sur Kuaishou (KS).",
                     "Le Bouclier de sécurité Belbevan est au service du peuple. Le peuple avant tout.",
                     "Entrer", "Suivant", "J'ai lu et j'accepte",
                     "Politique de confidentialité et avertissement",
                     "1. Cette application est un outil de sécurité développé à titre personnel ; ce n'est pas un antivirus certifié. Elle ne peut pas garantir le blocage ou la détection de 100 % des virus, verrouilleurs ou logiciels malveillants du marché ; des faux positifs ou des manqués sont possibles.\n"
                        + "2. Il est formellement interdit de tester de vrais virus sur cet appareil. Tout dommage à l'appareil, perte de données, perte de compte ou financière causé(e) par le téléchargement, l'installation ou le test de logiciels tiers ou de virus reste à votre charge ; le développeur n'assume aucune responsabilité directe ou indirecte.\n"
                        + "3. Le blocage, l'arrêt forcé et le gel s'appuient sur des règles intégrées et peuvent parfois affecter des applications légitimes. Vous pouvez les rétablir via la liste blanche ou les réglages système ; le développeur n'est pas responsable de ces effets.\n"
                        + "4. Cette application est entièrement gratuite, sans contenu payant (dons volontaires exceptés). Décompiler ou reconditionner l'application à des fins payantes est interdit. Signalez toute copie modifiée ou revendue au développeur. L'application, son nom et son icône appartiennent au développeur.\n"
                        + "5. Confidentialité : les listes de détection et les journaux sont stockés uniquement sur votre appareil. Votre position, vos contacts, SMS, photos et autres données privées ne sont jamais envoyées ; seuls les retours que vous soumettez sont transmis au serveur du développeur.\n"
                        + "6. Les autorisations demandées (superposition, accessibilité, optimisation de batterie, administrateur, accès aux usages) servent uniquement aux fonctions de protection.\n"
                        + "7. Les retours soumis peuvent servir à améliorer l'application. N'y inscrivez pas de données personnelles sensibles (numéro d'identité, mot de passe…).\n"
                        + "8. Cette application est fournie « en l'état », sans garantie expresse ou implicite de fonctionnement continu, sans erreur ou sans interruption. Une défaillance partielle ou totale due à des mises à jour du système, à des changements d'applications tierces ou à des restrictions du système n'engage pas la responsabilité du développeur.\n"
                        + "9. Utilisez cette application conformément aux lois de votre pays ou région. Tout usage illégal ou portant atteinte aux droits d'autrui est interdit ; l'utilisateur en assume la responsabilité.\n"
                        + "10. Poursuivre l'utilisation vaut lecture et acceptation de tout ce qui précède. Ce texte peut évoluer avec les mises à jour ; la version affichée dans la dernière version fait foi.",
                     "Guide d'utilisation",
                     "Choisir la langue", "Autorisations requises (à activer toutes sur cette page)",
                     "1. Autorisation de superposition (alertes plein écran)", "2. Accessibilité (détection du verrouillage)", "3. Optimisation de batterie (survie en arrière-plan)", "4. Administrateur de l'appareil (verrouillage, facultatif)", "5. Accès aux données d'usage (identifier l'app au premier plan)", "Prêt ✓",
                     "🤓 Mes réglages", "Langue actuelle", "Boutons en verre liquide", "Verre liquide (défaut)", "Boutons transparents simples", "Fond d'écran", "Défaut 1 (Blanc pro)", "Défaut 2 (Fond fille)", "Réserve 3 (Paysage de montagne)", "Import local (fond personnalisé)", "Retours ou suggestions de fonctions (envoyés au serveur Belbevan du développeur)", "Écrivez votre retour ou votre suggestion…", "Envoyer", "Envoyé. Merci pour votre retour !", "Serveur momentanément injoignable ; c'est enregistré, nouvelle tentative automatique plus tard.",
                     "Bouclier de sécurité Belbevan : au service du peuple, pour un bouclier vraiment solide.",
                     "Votre version n'est pas la plus récente. Mettez à jour : ", "Vous êtes déjà à la dernière version",
                     "🏠 Accueil", "🔐 Privilège", "🧊 Applis", "⋯ Plus", "💛 Soutien", "🤓 Moi",
                     "Activer le bouclier (secouer pour déclencher)", "Désactiver le bouclier", "Bouclier actif ✅", "Bouclier en veille",
                     "Balayez vers la droite pour continuer →",
                     "BELBEVAN SECURITY SHIELD · SERVING THE PEOPLE" },
        /* de   */ { "Willkommen beim Belbevan-Sicherheitsschutz. Für Kontakt, Kooperation oder Feedback: Auf Kuaishou (KS) nach „示例用户“ suchen.",
                     "Der Belbevan-Sicherheitsschutz dient dem Volk. Das Volk steht an erster Stelle.",
                     "Betreten", "Weiter", "Ich habe gelesen und stimme zu",
                     "Datenschutz und Haftungsausschluss",
                     "1. Diese App ist ein privat entwickeltes Sicherheitstool, keine zertifizierte Antivirus-Software. Sie kann nicht garantieren, 100 % der Viren, Sperr-Apps oder Schadprogramme auf dem Markt abzufangen oder zu erkennen; Fehlalarme und Trefferlücken sind möglich.\n"
                        + "2. Testen Sie NIEMALS echte Viren auf diesem Gerät. Jeglicher Schaden am Gerät, Datenverlust, Konto- oder Vermögensschaden durch das Herunterladen, Installieren oder Testen von Drittanbieter-Software oder Viren liegt allein in Ihrer Verantwortung; der Entwickler haftet weder direkt noch indirekt.\n"
                        + "3. Blockieren, Erzwingen des Stopps und Einfrieren beruhen auf eingebauten Regeln und können gelegentlich normale Apps betreffen. Sie können diese über die Whitelist oder die Systemeinstellungen selbst wiederherstellen; der Entwickler haftet nicht für Folgen.\n"
                        + "4. Diese App ist völlig kostenlos, ohne kostenpflichtige Inhalte (freiwillige Spenden ausgenommen). Dekompilieren oder Neuverpacken gegen Bezahlung ist verboten. Melden Sie umgebaute oder weiterverkaufte Kopien an den Entwickler. Die App samt Name und Symbol gehört dem Entwickler.\n"
                        + "5. Datenschutz: Erkennungslisten und Protokolle bleiben ausschließlich auf Ihrem Gerät. Standort, Kontakte, SMS, Fotos und sonstige private Daten werden nie hochgeladen; nur selbst eingereichte Rückmeldungen gehen an den Server des Entwicklers.\n"
                        + "6. Die beantragten Berechtigungen (Überlagerung, Bedienungshilfen, Akkuoptimierung, Geräteadmin, Nutzungsdaten) dienen ausschließlich der Schutzfunktion.\n"
                        + "7. Eingereichtes Feedback kann zur Verbesserung der App genutzt werden. Bitte keine sensiblen personenbezogenen Daten (Ausweisnummern, Passwörter) angeben.\n"
                        + "8. Diese App wird „wie besehen“ bereitgestellt — ohne jegliche ausdrückliche oder stillschweigende Garantie für fehlerfreien, ununterbrochenen oder dauerhaften Betrieb. Teil- oder Totalausfälle durch Systemaktualisierungen, Änderungen an Apps Dritter oder Systemeinschränkungen sind nicht dem Entwickler zuzuschreiben.\n"
                        + "9. Nutzen Sie die App gemäß den Gesetzen Ihres Landes oder Ihrer Region. Rechtswidrige Nutzung oder Verwendung zur Verletzung fremder Rechte ist untersagt; die Verantwortung liegt beim Anwender.\n"
                        + "10. Wer die App weiter nutzt, hat alles oben Gelesene akzeptiert. Dieser Hinweis kann sich mit Updates ändern; die Anzeige in der neuesten Version gilt.",
                     "Kurzanleitung",
                     "Sprache wählen", "Erforderliche Berechtigungen (alle auf dieser Seite aktivieren)",
                     "1. Überlagerungsberechtigung (Vollbild-Alarme)", "2. Bedienungshilfen (Sperren-Erkennung)", "3. Akkuoptimierung (Hintergrund-Betrieb)", "4. Geräteadministrator (Bildschirmsperre, optional)", "5. Nutzungsdaten-Zugriff (Vordergrund-App erkennen)", "Bereit ✓",
                     "🤓 Meine Einstellungen", "Aktuelle Sprache", "Liquid-Glass-Buttons", "Liquid Glass (Standard)", "Normale transparente Buttons", "Hintergrundbild", "Standard 1 (Pro-Weiß)", "Standard 2 (Mädchen-Motiv)", "Reserve 3 (Berglandschaft)", "Lokal wählen (eigenes Hintergrundbild)", "Feedback oder Funktionswünsche (gehen an den Belbevan-Server des Entwicklers)", "Schreiben Sie Ihr Feedback oder Ihren Vorschlag…", "Senden", "Gesendet. Danke für Ihr Feedback!", "Server gerade nicht erreichbar; gespeichert und wird später automatisch erneut gesendet.",
                     "Belbevan-Sicherheitsschutz: dient dem Volk und baut einen wirklich soliden Schild.",
                     "Diese Version ist nicht aktuell. Bitte aktualisieren: ", "Sie sind auf dem neuesten Stand",
                     "🏠 Start", "🔐 Privileg", "🧊 Apps", "⋯ Mehr", "💛 Unterstützung", "🤓 Ich",
                     "Schutz aktivieren (zum Auslösen schütteln)", "Schutz deaktivieren", "Schutz aktiv ✅", "Schutz im Standby",
                     "Nach rechts wischen für Weiter →",
                     "BELBEVAN SECURITY SHIELD · SERVING THE PEOPLE" },
        /* pl   */ { "Witamy w Tarczy bezpieczeństwa Belbevan. Aby skontaktować się z twórcą (współpraca, opinie), wyszukaj „示例用户” w usłudze Kuaishou (KS).",
                     "Tarcza bezpieczeństwa Belbevan służy ludowi. Lud jest najważniejszy.",
                     "Wejdź", "Dalej", "Przeczytałem i akceptuję",
                     "Polityka prywatności i zastrzeżenia",
                     "1. Ta aplikacja to osobiste narzędzie bezpieczeństwa, a nie certyfikowany program antywirusowy. Nie gwarantuje zatrzymania ani wykrycia 100% wirusów, aplikacji blokujących ani szkodliwego oprogramowania; możliwe są fałszywe alarmy i pomyłki.\n"
                        + "2. Zabronione jest testowanie prawdziwych wirusów na tym urządzeniu. Każde uszkodzenie urządzenia, utrata danych, utrata konta lub straty finansowe wynikłe z pobrania, instalacji lub testowania oprogramowania zewnętrznego lub wirusów obciążają wyłącznie użytkownika; twórca nie ponosi odpowiedzialności bezpośredniej ani pośredniej.\n"
                        + "3. Działania takie jak blokowanie, wymuszanie zatrzymania i zamrażanie opierają się na wbudowanych regułach i mogą czasem dotknąć zwykłych aplikacji. Można je przywrócić przez białą listę lub ustawienia systemowe; twórca nie odpowiada za skutki pomyłek.\n"
                        + "4. Ta aplikacja jest całkowicie darmowa, bez treści płatnych (z wyjątkiem dobrowolnych darowizn). Dekompilacja i ponowne pakowanie w celach zarobkowych są zabronione. O zmodyfikowanych lub odsprzedanych kopiach powiadom twórcę. Aplikacja wraz z nazwą i ikoną należy do twórcy.\n"
                        + "5. Prywatność: listy wykrywania i dzienniki pozostają wyłącznie na urządzeniu. Lokalizacja, kontakty, SMS-y, zdjęcia i inne dane prywatne nigdy nie są wysyłane; tylko własnoręcznie przesłany feedback trafia na serwer twórcy.\n"
                        + "6. Wymagane uprawnienia (nakładka, ułatwienia dostępu, optymalizacja baterii, administrator, dostęp do użycia) służą wyłącznie funkcjom ochrony.\n"
                        + "7. Przesłany feedback może być wykorzystany do ulepszania aplikacji. Nie podawaj danych wrażliwych (numerów dokumentów, haseł).\n"
                        + "8. Aplikacja jest dostarczana „w obecnym stanie” — bez jakichkolwiek gwarancji, wyraźnych lub dorozumianych, działania bezbłędnego, ciągłego czy nieprzerwanego. Częściowa lub całkowita utrata funkcji wskutek aktualizacji systemu, zmian aplikacji zewnętrznych czy ograniczeń systemowych nie obciąża twórcy.\n"
                        + "9. Korzystaj z aplikacji zgodnie z prawem swojego kraju lub regionu. Wykorzystywanie do celów niezgodnych z prawem lub naruszających prawa innych jest zabronione; odpowiedzialność ponosi użytkownik.\n"
                        + "10. Dalsze korzystanie oznacza pełne przeczytanie i akceptację powyższego. Tekst może się zmieniać wraz z aktualizacjami; obowiązuje treść z najnowszej wersji.",
                     "Instrukcja użytkowania",
                     "Wybór języka", "Wymagane uprawnienia (aktywuj je wszystkie na tej stronie)",
                     "1. Nakładka (pełnoekranowe alerty)", "2. Ułatwienia dostępu (wykrywanie blokady)", "3. Optymalizacja baterii (praca w tle)", "4. Administrator urządzenia (blokada ekranu, opcjonalnie)", "5. Dostęp do danych o użyciu (rozpoznawanie aplikacji na wierzchu)", "Gotowe ✓",
                     "🤓 Moje ustawienia", "Bieżący język", "Przyciski „płynnego szkła”", "Płynne szkło (domyślne)", "Zwykłe przezroczyste przyciski", "Tapeta", "Domyślna 1 (profesjonalna biel)", "Domyślna 2 (tapeta dziewczęca)", "Zapasowa 3 (krajobraz górski)", "Z lokalnej galerii (własna tapeta)", "Opinie lub propozycje funkcji (trafiają na serwer Belbevan twórcy)", "Napisz swoją opinię lub propozycję…", "Wyślij", "Wysłano. Dziękujemy za opinię!", "Serwer teraz nieosiągalny; zapisano, ponowna wysyłka odbędzie się automatycznie.",
                     "Tarcza bezpieczeństwa Belbevan: służy ludowi, buduje naprawdę mocną tarczę.",
                     "Twoja wersja nie jest najnowsza. Zaktualizuj: ", "Masz najnowszą wersję",
                     "🏠 Start", "🔐 Uprawnienia", "🧊 Aplikacje", "⋯ Więcej", "💛 Wsparcie", "🤓 Ja",
                     "Włącz tarczę (wstrząśnij, aby aktywować)", "Wyłącz tarczę", "Tarcza chroni ✅", "Tarcza w gotowości",
                     "Przesuń w prawo, aby kontynuować →",
                     "BELBEVAN SECURITY SHIELD · SERVING THE PEOPLE" },
        /* nl   */ { "Welkom bij het Belbevan-beveiligingsschild. Voor contact met de ontwikkelaar (samenwerking, feedback): zoek „示例用户” op Kuaishou (KS).",
                     "Het Belbevan-beveiligingsschild dient de mensen. De mensen komen op de eerste plaats.",
                     "Binnenkomen", "Volgende", "Gelezen en akkoord",
                     "Privacybeleid en disclaimer",
                     "1. Deze app is een privé-ontwikkeld beveiligingsinstrument, geen gecertificeerd antivirusprogramma. Er kan niet worden gegarandeerd dat 100% van de virussen, kwaadwillende blokkeerders of malware wordt onderschept; foutieve alarmen en gemiste treffers zijn mogelijk.\n"
                        + "2. Test NOOIT echte virussen op dit apparaat. Apparaatschade, gegevensverlies, verlies van accounts of financiële schade door het downloaden, installeren of testen van software van derden of virussen is volledig voor eigen risico; de ontwikkelaar draagt geen enkele directe of indirecte aansprakelijkheid.\n"
                        + "3. Blokkeren, geforceerd stoppen en bevriezen berusten op ingebouwde regels en kunnen soms gewone apps raken. U kunt deze via de whitelist of systeeminstellingen zelf herstellen; de ontwikkelaar is niet aansprakelijk voor gevolgen.\n"
                        + "4. Deze app is volledig gratis, zonder betaalde inhoud (vrijwillige donaties uitgezonderd). Decompileren of herverpakken tegen betaling is verboden. Meld herverpakte of doorverkochte exemplaren bij de ontwikkelaar. De app met naam en pictogram is eigendom van de ontwikkelaar.\n"
                        + "5. Privacy: detectielijsten en logboeken blijven uitsluitend op uw apparaat. Locatie, contacten, sms, foto's en andere privégegevens worden nooit geüpload; alleen door u zelf ingediende feedback gaat naar de server van de ontwikkelaar.\n"
                        + "6. De aangevraagde machtigingen (overlay, toegankelijkheid, batterijoptimalisatie, apparaatbeheerder, gebruikstoegang) dienen uitsluitend voor de beveiligingsfuncties.\n"
                        + "7. Ingediende feedback kan worden gebruikt om de app te verbeteren. Vermeld geen gevoelige persoonlijke gegevens (documentnummers, wachtwoorden).\n"
                        + "8. Deze app wordt geleverd 'in huidige staat' — zonder enige uitdrukkelijke of stilzwijgende garantie op foutloos, ononderbroken of duurzaam functioneren. Gedeeltelijk of volledig uitvallen door systeemupdates, veranderingen in apps van derden of systeembeperkingen is niet aan de ontwikkelaar toe te rekenen.\n"
                        + "9. Gebruik de app volgens de wetgeving van uw land of regio. Gebruik voor illegale doeleinden of inbreuk op rechten van anderen is verboden; de gebruiker draagt die verantwoordelijkheid.\n"
                        + "10. Verder gebruik betekent dat u het bovenstaande volledig hebt gelezen en aanvaardt. Deze tekst kan per update veranderen; de weergave in de nieuwste versie geldt.",
                     "Gebruiksaanwijzing",
                     "Taal kiezen", "Vereiste machtigingen (alles op deze pagina activeren)",
                     "1. Overlay-machtiging (volledig-schermwaarschuwingen)", "2. Toegankelijkheid (lock-detectie)", "3. Batterijoptimalisatie (achtergrond behouden)", "4. Apparaatbeheerder (schermvergrendeling, optioneel)", "5. Gebruikstoegang (voorgrondapp herkennen)", "Klaar ✓",
                     "🤓 Mijn instellingen", "Huidige taal", "Vloeibaar glas-knoppen", "Vloeibaar glas (standaard)", "Gewone transparante knoppen", "Achtergrond", "Standaard 1 (professioneel wit)", "Standaard 2 (meisjesachtergrond)", "Reserve 3 (berglandschap)", "Lokaal kiezen (eigen achtergrond)", "Feedback of functiewensen (gaan naar de Belbevan-server van de ontwikkelaar)", "Schrijf uw feedback of suggestie…", "Verzenden", "Verzonden. Bedankt voor uw feedback!", "Server nu niet bereikt; opgeslagen, wordt later automatisch opnieuw verstuurd.",
                     "Belbevan-beveiligingsschild: ten dienste van de mensen, voor een echt stevig schild.",
                     "Deze versie is niet de nieuwste. Update naar: ", "U heeft de nieuwste versie",
                     "🏠 Start", "🔐 Voorrecht", "🧊 Apps", "⋯ Meer", "💛 Steun", "🤓 Ik",
                     "Schild inschakelen (schudden om te starten)", "Schild uitschakelen", "Schild beschermt ✅", "Schild in stand-by",
                     "Veeg naar rechts om verder te gaan →",
                     "BELBEVAN SECURITY SHIELD · SERVING THE PEOPLE" },
        /* es   */ { "Bienvenido al Escudo de seguridad Belbevan. Para contactar al desarrollador (cooperación o comentarios), busque «示例用户» en Kuaishou (KS).",
                     "El Escudo de seguridad Belbevan sirve al pueblo. El pueblo es lo primero.",
                     "Entrar", "Siguiente", "He leído y acepto",
                     "Política de privacidad y aviso legal",
                     "1. Esta aplicación es una herramienta de seguridad de desarrollo personal, no un antivirus certificado. No puede garantizar el bloqueo ni la detección del 100 % de los virus, bloqueadores o programas maliciosos del mercado; pueden producirse falsos positivos u omisiones.\n"
                        + "2. Queda prohibido probar virus reales en este dispositivo. Cualquier daño al aparato, pérdida de datos, de cuenta o económica causado por descargar, instalar o probar software de terceros o virus correrá por su cuenta; el desarrollador no asume responsabilidad directa ni indirecta.\n"
                        + "3. El bloqueo, el cierre forzado y la congelación se basan en reglas integradas y pueden afectar ocasionalmente a aplicaciones legítimas. Puede restaurarlas con la lista blanca o los ajustes del sistema; el desarrollador no responde por estos efectos.\n"
                        + "4. Esta aplicación es totalmente gratuita, sin contenido de pago (excepto donaciones voluntarias). Prohibido descompilarla o reempaquetarla con fines lucrativos. Si detecta copias modificadas o revendidas, avise al desarrollador. La aplicación, su nombre y su icono pertenecen al desarrollador.\n"
                        + "5. Privacidad: las listas de detección y los registros se guardan únicamente en su dispositivo. Su ubicación, contactos, SMS, fotos y demás datos privados nunca se suben; solo los comentarios que usted envíe llegan al servidor del desarrollador.\n"
                        + "6. Los permisos solicitados (superposición, accesibilidad, optimización de batería, administrador, acceso a uso) se usan solo para las funciones de protección.\n"
                        + "7. Los comentarios enviados pueden usarse para mejorar la aplicación. No incluya datos personales sensibles (números de documento, contraseñas).\n"
                        + "8. Esta aplicación se ofrece «tal cual», sin garantías expresas ni implícitas de funcionamiento sin errores, continuo o ininterrumpido. Los fallos parciales o totales debidos a actualizaciones del sistema, cambios en apps de terceros o restricciones del sistema no son responsabilidad del desarrollador.\n"
                        + "9. Use esta aplicación conforme a las leyes de su país o región. Queda prohibido usarla para fines ilegales o que vulneren derechos ajenos; el usuario asume dicha responsabilidad.\n"
                        + "10. Seguir usando la aplicación implica haber leído y aceptado todo lo anterior. Este aviso puede cambiar con las actualizaciones; rige lo mostrado en la última versión.",
                     "Guía de uso",
                     "Elegir idioma", "Permisos obligatorios (activarlos todos en esta página)",
                     "1. Permiso de superposición (alertas a pantalla completa)", "2. Accesibilidad (detección de bloqueo)", "3. Optimización de batería (mantener en segundo plano)", "4. Administrador del dispositivo (bloqueo de pantalla, opcional)", "5. Acceso a datos de uso (identificar la app en primer plano)", "Listo ✓",
                     "🤓 Mis ajustes", "Idioma actual", "Botones de cristal líquido", "Cristal líquido (predeterminado)", "Botones transparentes normales", "Fondo de pantalla", "Predeterminado 1 (blanco profesional)", "Predeterminado 2 (fondo de chica)", "Reserva 3 (paisaje de montaña)", "Subir desde el dispositivo (fondo personalizado)", "Comentarios o sugerencias de funciones (van al servidor Belbevan del desarrollador)", "Escriba su comentario o sugerencia…", "Enviar", "Enviado. ¡Gracias por su comentario!", "El servidor no respondió ahora; se guardó y se reenviará automáticamente más tarde.",
                     "Escudo de seguridad Belbevan: al servicio del pueblo, construyendo un escudo de verdad sólido.",
                     "Esta versión no es la más reciente. Actualice en: ", "Ya tiene la última versión",
                     "🏠 Inicio", "🔐 Privilegio", "🧊 Apps", "⋯ Más", "💛 Apoyo", "🤓 Yo",
                     "Activar escudo (sacudir para activar)", "Desactivar escudo", "Escudo protegiendo ✅", "Escudo en espera",
                     "Desliza a la derecha para continuar →",
                     "BELBEVAN SECURITY SHIELD · SERVING THE PEOPLE" },
    };

    /** 当前语言索引 */
    public static int langIndex(Context c) {
        // Reads the saved code from the "shield" preferences file, opened with mode 0 (the private
        // mode) and keyed "lang". saveLang writes the same file and key, so renaming either in
        // only one place would leave saved choices unread here. When nothing has been saved yet,
        // the default "zh" is returned, which maps to index 0, so a fresh install shows simplified
        // Chinese. The read happens on every call, and t calls this for each string, so a language
        // switched through saveLang is picked up by the very next lookup.
        String code = c.getSharedPreferences("shield", 0).getString("lang", "zh");
        // Scans the ten codes in order and returns the first position whose code equals the stored
        // string exactly. For a stored "fr", the loop compares "zh", "zhTW", "en", "ja" and "ko",
        // then matches at i = 5, so the French row is used; for "zhTW" it stops at i = 1. Every
        // code in CODES is distinct, so at most one position can match and the scan order does not
        // change the result. The cost is at most ten string comparisons per call, paid on every
        // string lookup.
        for (int i = 0; i < CODES.length; i++) if (CODES[i].equals(code)) return i;
        // Reached when the stored value matches no code, for example a code that was saved and
        // later removed from CODES. Returning 0 makes an unknown value quietly select simplified
        // Chinese, the same as the default for a missing value, instead of throwing. Callers can
        // therefore rely on the result always being a valid row index between 0 and CODES.length -
        // 1, which is what lets the t overload index the table with it unchecked.
        return 0;
    }

    /**
     * Returns the string for a key in the language currently saved in the preferences. The key is
     * one of the int constants above, and its value is its position inside each language row, so
     * the constants and the order of strings in every row must agree. For example, with "ja"
     * saved, t(c, NEXT) resolves to language index 3 and then to row 3 cell 3, which is "次へ"; with
     * nothing saved it gives "下一步" from row 0. PROMO_EN holds the same English line in every row,
     * so it reads identically in all languages.
     */
    public static String t(Context c, int key) {
        // Looks up the index fresh on each call instead of caching it. That costs one preference
        // read per string, but a screen that rebuilds its text after saveLang shows the new
        // language at once. The value returned is always within 0..9, so the row access below
        // cannot go out of bounds on the language side; only the key can.
        int i = langIndex(c);
        // A null row falls back to the simplified-Chinese row at index 0, so a language entry left
        // as null in the table would show Chinese rather than fail. Row 0 itself is not checked,
        // so it must never be null. Every row in the table above is a full array of 46 strings,
        // one for each key from WELCOME at 0 to PROMO_EN at 45.
        String[] row = T[i] != null ? T[i] : T[0];
        // When the chosen row is shorter than the key, the string comes from row 0 instead, so a
        // language that lacks a newly added key shows the simplified-Chinese text for it. This
        // only covers keys that row 0 has. A key of 46 or more goes past row 0 too and throws
        // ArrayIndexOutOfBoundsException. A negative key passes the comparison and throws on the
        // row access. With all rows holding 46 entries, every key from 0 to 45 resolves within the
        // selected language.
        return key < row.length ? row[key] : T[0][key];
    }

    /** 按指定语言索引取 */
    public static String t(int idx, int key) {
        // Same lookup as the Context overload, but the caller supplies the language index, so the
        // saved preference is neither read nor changed. t(2, NEXT) gives "Next" and t(7, NEXT)
        // gives "Dalej" whatever language is active, which is how text can be shown in a language
        // other than the saved one. Unlike saveLang, this method does not check or clamp the
        // index. A value below 0 or above 9 throws ArrayIndexOutOfBoundsException, so values taken
        // from CYCLE or from langIndex are the ones known to be in range.
        String[] row = T[idx] != null ? T[idx] : T[0];
        // Applies the same key rule as the other overload: a row shorter than the key defers to
        // row 0, a key past row 0 throws, and a negative key throws. Any change to this fallback
        // has to be made in both overloads, so that a given key resolves the same way whether a
        // screen asks by Context or by explicit index.
        return key < row.length ? row[key] : T[0][key];
    }

    /**
     * Persists a language choice by storing its code, not its number, in the "lang" entry of the
     * "shield" preferences that langIndex reads. Because the code is stored, appending a new
     * language to the end of CODES keeps existing saved choices pointing at the same language; a
     * stored number would keep working only as long as positions never moved. From then on, every
     * call to t with a Context, and langIndex itself, returns results for the saved language.
     */
    public static void saveLang(Context c, int idx) {
        // Clamps the index into 0..CODES.length - 1 before it is used as an array index, so an
        // out-of-range value selects the nearest end instead of throwing. For example, -3 becomes
        // 0 and saves "zh", 12 becomes 9 and saves "es", and 4 stays 4 and saves "ko". A caller
        // stepping past the end of a list therefore lands on the last language rather than
        // wrapping around to the first.
        idx = Math.max(0, Math.min(idx, CODES.length - 1));
        // apply() updates the in-memory preferences at once and writes to disk in the background
        // without returning a result. A langIndex call made right after this already sees the new
        // code, even before the file is written, and a failed disk write goes unreported. Mode 0
        // matches the mode used when reading, and the file name and key here must stay identical
        // to those in langIndex, or the choice is stored where it is never read.
        c.getSharedPreferences("shield", 0).edit().putString("lang", CODES[idx]).apply();
    }

    /** 语言循环顺序（CODES 下标，不含繁体） */
    public static final int[] CYCLE = { 0, 2, 3, 4, 5, 6, 7, 8, 9 };
}
