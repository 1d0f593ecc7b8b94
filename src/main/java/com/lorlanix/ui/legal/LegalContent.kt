/*
 * Holds the privacy policy and the license terms as two fixed strings in a singleton object, which
 * screens read by property name. Each text is a Kotlin raw string passed through trimIndent, so it
 * is built once, when the object is first touched, and never changes after that. The two texts
 * refer to each other: the terms make the privacy policy part of the agreement and say where to
 * find it, so editing one may call for an edit to the other. Nothing here formats, localizes or
 * versions the text. Headings, section numbers and hyphen bullets are plain characters inside the
 * strings.
 */
package com.lorlanix.ui.legal

/**
 * A Kotlin object is one instance, created on first access with thread-safe initialization. Both
 * properties are therefore evaluated together at that moment and shared by every caller. They are
 * read-only String vals, so each read returns the same unchanging text, and there is no way to
 * replace it at runtime. Changing the wording means changing this source. Nothing in the object
 * checks the prose against how the app behaves, so the field list and network statements in the
 * policy must be kept accurate by hand.
 */
object LegalContent {

    /**
     * A raw string keeps every character between the triple quotes and processes no escapes, so
     * before trimming it starts with a newline after the opening quotes and ends with one before
     * the closing quotes. trimIndent drops a blank first line and a blank last line, then removes
     * the smallest common indent. Every line here starts at column zero, so that indent is zero
     * and only the two edge lines go, which makes the result begin with the title line. Indenting
     * a single line would leave its spaces in the output. A dollar sign before a name would still
     * be read as a template.
     */
    val privacyPolicy = """
Privacy Policy
LorlaNix — Sample Works LLC
Last updated: April 2026

LorlaNix is a fully local application. It does not collect, transmit, or share any personal data or project data with external servers.

What is stored locally on your device:

- Project files (.ledproject) saved to locations you choose via the file save panel
- Inventory CSV files stored in your application support directory
- App preferences (units, brightness, expert mode, power standard, recent file paths) stored locally
- Logo images embedded within project files you save
- Gear template definitions stored in your application support directory

Network activity:
LorlaNix makes one outbound network connection: the optional in-app feedback form. When you click Send in the feedback window, your message, selected category, app version, OS version, and (only if you enter one) your email address are submitted to Formspree (formspree.io), a third-party form processing service. No other data is transmitted. Submission is voluntary and user-initiated — nothing is sent automatically in the background.

Data sent on feedback submission:
- Feedback category (Bug Report, Feature Request, Product Request, or General Feedback)
- Message text and/or product specification details you enter
- Datasheet URL if provided in a Product Request
- App version and build number
- OS version
- Your email address, only if you choose to enter one so we can reply; it is used only to respond to your feedback

No name, IP address (beyond what Formspree logs as part of the HTTP request), project data, or any other personal information is included. Formspree's privacy policy applies to data received by their service: https://formspree.io/legal/privacy-policy

All other operations — calculations, file saves, exports, inventory loading — are performed entirely on your device with no network access.

Analytics, crash reporting, and telemetry: None.

Data you export:
PNG, SVG, JSX, PDF, and CSV files are written to locations you select in the file save panel. LorlaNix has no visibility into those files after they are written. You are responsible for any data contained in exported files that you share with third parties.

Project files:
.ledproject files contain your screen configurations, project name, gear overrides, manual item additions, and any logo image you have uploaded. These files are stored only where you save them. LorlaNix does not upload, sync, or back up project files to any cloud service.

Inventory files:
Inventory CSV files you import are copied into the Application Support directory for use within LorlaNix. The original file is not modified. Inventory data is used solely to display in-stock quantities in the Gear List.

Changes:
If a future version introduces any network activity or data collection, this policy will be updated and users will be notified in the release notes prior to that version shipping.
""".trimIndent()

    /**
     * Built the same way as the privacy text, so the same trimIndent and template rules apply. The
     * section numbers 1 through 18 are typed by hand, so adding or removing a section means
     * renumbering every later heading yourself. Sections 14 and 17 refer to the privacy policy by
     * name, not by number. Sections are separated by one blank line, and list items start with a
     * hyphen, matching the privacy text's layout, so both read alike wherever they are displayed.
     */
    val termsOfService = """
End User License Agreement / Terms of Service
LorlaNix — Sample Works LLC
Last updated: April 2026

IMPORTANT — PLEASE READ CAREFULLY. By downloading, installing, or using LorlaNix, you agree to be bound by this End User License Agreement ("Agreement"). If you do not agree, do not install or use the software.

1. Acceptance
This Agreement is a legal contract between you ("Licensee" or "you") and Sample Works LLC ("Sample Works", "we", or "us"). By installing or using LorlaNix, you confirm that you have read, understood, and agreed to all terms of this Agreement.

2. License Grant
Subject to the terms of this Agreement, Sample Works LLC grants you a limited, non-exclusive, non-transferable, revocable license to install and use LorlaNix on devices that you own or control, solely for your personal or internal professional use.

3. Permitted Uses
You may:
- Install and use LorlaNix on devices you own or control
- Use LorlaNix for personal, professional, and commercial production-planning purposes
- Save, export, and share project files, gear lists, and grid images generated by LorlaNix
- Create backup copies of the application for archival purposes

4. Restrictions
You may not:
- Copy, redistribute, sell, resell, rent, lease, or sublicense the software or any portion of it
- Reverse-engineer, decompile, disassemble, or attempt to derive the source code of LorlaNix, except to the extent expressly permitted by applicable law
- Modify, adapt, translate, or create derivative works based on the software
- Remove, alter, or obscure any proprietary notices, labels, or branding within the software
- Use the software to develop a competing product or service
- Use the software in any manner that violates applicable local, state, national, or international law or regulation

5. Intellectual Property
LorlaNix, including its source code, interface design, embedded documentation, gear calculation logic, export formats, and all associated intellectual property, is owned exclusively by Sample Works LLC and is protected by copyright, trade dress, and other applicable intellectual property laws. All rights not expressly granted herein are reserved by Sample Works LLC.

Project files (.ledproject), inventory CSV files, and exported documents that you create using LorlaNix remain your property. Sample Works LLC claims no ownership over user-generated content.

6. Calculations — Estimates Only
All values produced by LorlaNix — including but not limited to pixel counts, processor port assignments, panel-per-port budgets, power consumption, amperage, weight, rigging hardware quantities, cabling quantities, and projector blend calculations — are estimates provided for planning and reference purposes only. They are not engineered specifications and have not been independently verified.

Weight and structural loads must be evaluated and approved by a licensed structural engineer before any rigging, installation, or load-bearing use. LorlaNix accepts no liability for decisions made based on weight or load estimates produced by this software.

Signal routing calculations are based on manufacturer-published specifications and standard industry formulas. Always verify wiring plans against current processor and panel documentation before use on a production.

Power calculations are estimates based on panel manufacturer ratings at the configured brightness percentage. All electrical installations must be evaluated by a qualified electrician and comply with applicable codes.

7. Pre-Release and Newly Added Features
Certain features or processor support are marked as pre-release. Pre-release specifications are based on preliminary information and are subject to change without notice. Do not use pre-release calculations for contracted or installed work without independent verification.

8. Updates and Maintenance
Sample Works LLC may, at its sole discretion, release updates, patches, or new versions of LorlaNix. Sample Works LLC is not obligated to provide updates, support, or maintenance under this Agreement.

9. Termination
This license is effective until terminated. Your rights under this Agreement terminate automatically and without notice if you fail to comply with any term of this Agreement.

10. No Warranty
LorlaNix is provided "as is" and "as available" without warranty of any kind, express or implied.

11. Limitation of Liability
To the maximum extent permitted by applicable law, in no event shall Sample Works LLC or its developers, officers, employees, or agents be liable for any direct, indirect, incidental, special, exemplary, or consequential damages arising from or related to use of the software or reliance on its output.

12. Professional Responsibility
LorlaNix is a design-assistance tool intended to support qualified professionals. Final responsibility for the safety, legality, and correctness of any LED installation, projection system, rigging plan, or power distribution rests entirely with the licensed professionals executing the work.

13. Third-Party Formats and Brands
SVG, JSX, and CSV files generated by LorlaNix are intended for use with third-party software. LorlaNix makes no warranty that these files will function correctly in any particular version of those applications. All brand names and product names are the property of their respective owners.

14. Privacy
LorlaNix's data practices are described in the LorlaNix Privacy Policy, accessible from the Help menu within the application. The Privacy Policy is incorporated into this Agreement by reference.

15. Feedback and Submissions
By submitting feedback through the feedback form, you grant Sample Works LLC a perpetual, irrevocable, royalty-free, worldwide license to use, reproduce, incorporate, and act upon that feedback for any purpose, including improving the software, without any obligation of compensation or attribution to you.

16. Governing Law
This Agreement is governed by the laws of the jurisdiction in which Sample Works LLC operates, without regard to conflict of law provisions.

17. Entire Agreement
This Agreement, together with the Privacy Policy, constitutes the entire agreement between you and Sample Works LLC with respect to LorlaNix.

18. Changes
Sample Works LLC reserves the right to update this Agreement at any time. Continued use of LorlaNix after an updated Agreement is distributed constitutes your acceptance of the revised terms.
""".trimIndent()
}
