/*
 * Chooses which token to keep when a new code is offered. The stored token is always verified; a
 * candidate replaces it only if it verifies as active and, when the stored license is active,
 * expires no earlier.
 */
package com.zenrevo.license;

public final class QslState {

    public final String token;

    public final QslCore.Verdict verdict;

    private QslState(String token, QslCore.Verdict verdict) {
        this.token = token;
        this.verdict = verdict;
    }

    public static QslState update(String existingToken, String candidate, String device, long now) {
        QslCore.Verdict current = QslCore.verify(existingToken, device, now);
        if (candidate == null) {
            return new QslState(existingToken, current);
        }

        String selected = candidate == null ? existingToken : QslCore.normalize(candidate);
        QslCore.Verdict next = QslCore.verify(selected, device, now);
        // Keep the existing license if the new code would expire earlier.
        if (candidate != null && next.active() && current.active()
                && next.expiresMs < current.expiresMs) {
            return new QslState(
                    existingToken,
                    new QslCore.Verdict("RENEWAL_SHORTER", current.expiresMs, current.issuedMs));
        }
        return new QslState(next.active() ? selected : existingToken, next);
    }
}
