#!/usr/bin/env bash
# Stand-in for the documentation builder, a whole host program that isn't rebuilt here. For
#   helpbuilderinspect -source-dir <dir> -product <module>/<id> -output-dir <out>
# (other flags are accepted and ignored) it writes into <out>: the artifact, a zip of the module's
# topics (with its images too when build-script.xml says universal-zip="true"); webHelpImages.zip,
# the module's images; and report.json, the module's <id>.report.json played back (else a report
# of no checks). It exits 1 when that report has failed checks, as the builder does.
set -euo pipefail
while (( $# )); do
    case "$1" in
        -source-dir) source=$2; shift ;;
        -product) product=$2; shift ;;
        -output-dir) out=$2; shift ;;
    esac
    shift
done
module=$source/${product%%/*}
id=${product#*/}
mkdir -p "$out"
out=$(cd "$out" && pwd)

entry=$(grep -o "<instance [^>]*id=\"$id\"[^>]*>" "$module/cfg/build-script.xml" 2>/dev/null || true)
artifact=$(sed -n 's/.*artifact="\([^"]*\)".*/\1/p' <<<"$entry")
artifact=${artifact:-webHelp${id^^}2-all.zip}
rm -f "$out/$artifact" "$out/webHelpImages.zip"
(cd "$module/topics" && zip -qr "$out/$artifact" .)
if [[ $entry == *'universal-zip="true"'* ]]; then
    (cd "$module" && zip -qr "$out/$artifact" images)
fi
(cd "$module/images" && zip -qr "$out/webHelpImages.zip" .)

report='{"testsErrorsCount": 0, "testsTotal": 0, "testsWarningsCount": 0, "testsPassedCount": 0}'
[[ -f $module/$id.report.json ]] && report=$(cat "$module/$id.report.json")
perl -MJSON::PP -e '
    my $report = decode_json(join "", <STDIN>);
    print JSON::PP->new->pretty->encode($report);
    exit($report->{testsErrorsCount} > 0 ? 1 : 0);' <<<"$report" >"$out/report.json"
