// A script of the station home folder, cached when the station starts.
document.addEventListener('DOMContentLoaded', function () { document.body.dataset.ready = 'true'; });
