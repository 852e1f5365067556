// Stand-in for the host station framework's shared login script.
window.addEventListener("load", function ()
{
  var form = document.getElementById("loginForm");
  if (!form) { return; }
  var inputs = form.querySelectorAll("input:not([type=hidden]):not([readonly]):not([disabled])");
  for (var i = 0; i < inputs.length; i++)
  {
    if (!inputs[i].value) { inputs[i].focus(); return; }
  }
});
