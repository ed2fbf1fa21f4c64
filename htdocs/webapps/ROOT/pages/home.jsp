<h1>Welcome</h1>
<p>This site runs on sradef.</p>
