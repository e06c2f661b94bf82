{"stream_url": "http://lab.studio.example/clients/radio-app/live.mp3", "display_icon": "http://lab.media-host.example/readindia/live_icon.jpg"}
